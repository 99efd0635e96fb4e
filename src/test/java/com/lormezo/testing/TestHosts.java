/*
 * Starts the loopback servers the tests connect to as child processes. These are Xvnc on the first
 * free display from :40, x11vnc sharing an Xvnc display, and sshd with a generated host key and
 * config in a temporary directory. Each start returns only once its port accepts a TCP connection,
 * failing if the process has exited or about 10 s pass. The Vnc and Ssh handles own their
 * processes and close destroys them; startX11vnc hands its Process to the caller to destroy.
 */
package com.lormezo.testing;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The hosts that the jobs talk to, on loopback: Debian's Xvnc (tigervnc-standalone-server) and
 * Debian's sshd with a config of its own. .ci/run installs them and creates the SSH test user.
 */
public final class TestHosts {

    /**
     * The login for the test user; startSshd creates no user and only turns on password
     * authentication.
     */
    public static final String SSH_USER = "vnctest";
    public static final String SSH_PASSWORD = "vnctest-secret";

    private TestHosts() {
    }

    /** A running Xvnc; x(...) runs an X client (xdotool, xclip, xsetroot) on its display. */
    public static final class Vnc implements AutoCloseable {
        /**
         * 5900 plus the display number, e.g. 5941 for :41.
         */
        public final int port;
        public final String display;
        private final Process process;
        /**
         * Xvnc's merged output, kept in the temporary directory of its start.
         */
        private final File log;

        Vnc(int port, String display, Process process, File log) {
            this.port = port;
            this.display = display;
            this.process = process;
            this.log = log;
        }

        /** What Xvnc has logged so far, such as each client pixel format that it was asked for. */
        public String log() throws IOException {
            return Files.readString(log.toPath());
        }

        /**
         * Reads all output before waitFor so a command that writes much cannot stall on a full
         * pipe; stderr is merged in and the result trimmed, e.g. the text xclip -o prints.
         */
        public String x(String... command) throws IOException, InterruptedException {
            ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
            pb.environment().put("DISPLAY", display);
            Process p = pb.start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out.trim();
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /** A running sshd on 127.0.0.1, speaking the old SHA-1 key exchange and ssh-rsa host key. */
    public static final class Ssh implements AutoCloseable {
        public final int port;
        private final Process process;

        Ssh(int port, Process process) {
            this.port = port;
            this.process = process;
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /** Starts Xvnc with VNC authentication when password is given, else with None. */
    public static Vnc startVnc(String password, int width, int height) throws Exception {
        File dir = Files.createTempDirectory("xvnc").toFile();
        // Skips any display whose socket or lock file exists or whose port is bound, so :40 in use
        // moves on to :41 and port 5941.
        int n = 40;
        while (new File("/tmp/.X11-unix/X" + n).exists() || new File("/tmp/.X" + n + "-lock").exists()
                || !isFree(5900 + n)) {
            n++;
        }
        List<String> cmd = new ArrayList<>(Arrays.asList("Xvnc", ":" + n, "-rfbport", String.valueOf(5900 + n),
                "-localhost", "-geometry", width + "x" + height, "-depth", "24", "-AlwaysShared"));
        if (password == null) {
            cmd.addAll(Arrays.asList("-SecurityTypes", "None"));
        } else {
            File pass = new File(dir, "passwd");
            // vncpasswd -f is fed the password twice on stdin and writes the password file to its
            // stdout, redirected into pass.
            Process p = new ProcessBuilder("vncpasswd", "-f").redirectOutput(pass).start();
            p.getOutputStream().write((password + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8));
            p.getOutputStream().close();
            p.waitFor();
            cmd.addAll(Arrays.asList("-SecurityTypes", "VncAuth", "-PasswordFile", pass.getPath()));
        }
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(dir, "log")).start();
        waitForPort(5900 + n, process);
        return new Vnc(5900 + n, ":" + n, process, new File(dir, "log"));
    }

    /** x11vnc (libvncserver, which also serves RFB's zlib encoding) on the display of vnc, writing log. */
    public static Process startX11vnc(Vnc vnc, int port, File log) throws Exception {
        Process process = new ProcessBuilder("x11vnc", "-display", vnc.display, "-rfbport", String.valueOf(port),
                "-localhost", "-nopw", "-shared", "-forever").redirectErrorStream(true).redirectOutput(log).start();
        waitForPort(port, process);
        return process;
    }

    public static Ssh startSshd() throws Exception {
        File dir = Files.createTempDirectory("sshd").toFile();
        File key = new File(dir, "host_rsa");
        // An RSA host key with an empty passphrase, so sshd can load it unattended.
        new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-f", key.getPath())
                .redirectErrorStream(true).start().waitFor();
        int port = freePort();
        File config = new File(dir, "sshd_config");
        // One directive per line; the trailing empty string ends the file with a newline. The +
        // forms add the listed SHA-1, ssh-rsa and CBC algorithms to sshd's defaults.
        Files.writeString(config.toPath(), String.join("\n",
                "Port " + port, "ListenAddress 127.0.0.1", "HostKey " + key.getPath(),
                "PidFile " + new File(dir, "pid").getPath(), "UsePAM no", "PasswordAuthentication yes",
                "KbdInteractiveAuthentication no", "AllowTcpForwarding yes", "StrictModes no",
                "KexAlgorithms +diffie-hellman-group1-sha1,diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1",
                "HostKeyAlgorithms +ssh-rsa", "PubkeyAcceptedAlgorithms +ssh-rsa",
                "Ciphers +aes128-cbc,3des-cbc", "MACs +hmac-sha1", ""));
        new File("/run/sshd").mkdirs();
        // -D keeps sshd in the foreground as this child process, and -e sends its log to stderr,
        // which goes into the log file.
        Process process = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", config.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
        waitForPort(port, process);
        return new Ssh(port, process);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed before the number is
        // returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static boolean isFree(int port) {
        try (ServerSocket s = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void waitForPort(int port, Process process) throws Exception {
        // Up to 100 tries 100 ms apart, about 10 s; an exited host fails at once with its exit
        // value.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (!process.isAlive()) {
                    throw new IllegalStateException("host exited: " + process.exitValue());
                }
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("host did not listen on " + port);
    }
}
