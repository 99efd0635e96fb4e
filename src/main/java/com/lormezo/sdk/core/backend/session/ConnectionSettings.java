/*
 * Holds the address, port, password and optional SSH tunnel target for a connection, with host
 * defaulting to "", port to 5900 and the SSH strings to "". equals and hashCode use the same six
 * fields, so equal objects always hash alike and instances can serve as hash keys. Only the
 * password can be set after construction; the six-argument constructor leaves it null.
 */
package com.lormezo.sdk.core.backend.session;

import java.util.Objects;

public class ConnectionSettings {

        private String host = "";
        private String password;
        private int port = 5900;

        public String sshUsername = "";
        public String sshHost = "";
        private int sshPort;
        private boolean useSsh;

        public ConnectionSettings() {
        }

        public ConnectionSettings(String address, int port, boolean useSsh, String sshHost, int sshPort, String sshUsername) {
            this.host = address;
            this.port = port;
            this.sshUsername = sshUsername;
            this.sshHost = sshHost;
            this.sshPort = sshPort;
            this.useSsh = useSsh;
        }

        public String getHost() {
            return host;
        }

        public void setPassword(String pw) {
            this.password = pw;
        }

        public int getPort() {
            return port;
        }

        public String getSshUsername() {
            return sshUsername;
        }

        public String getSshHost() {
            return sshHost;
        }

        public int getSshPort() {
            return sshPort;
        }

        public String getPassword() {
            return password;
        }

        /**
         * Equal when the values that hashCode mixes are equal; the password is left out there too.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ConnectionSettings)) return false;
            ConnectionSettings other = (ConnectionSettings) o;
            return port == other.port && useSsh == other.useSsh && sshPort == other.sshPort
                    && Objects.equals(host, other.host) && Objects.equals(sshHost, other.sshHost)
                    && Objects.equals(sshUsername, other.sshUsername);
        }

        @Override
        public int hashCode() {
            int hostHash = (host != null ? host.hashCode() : 0);
            // Example with port 5900, host null, useSsh false, sshHost null, sshUsername null and
            // sshPort 0: 5900 * 17 + 0 + 693 = 100993, and the return adds 0 * 23 + 0 * 37 + 0 *
            // 41, so the hash is 100993.
            int result = port * 17 + hostHash + (useSsh ? 781 : 693);

            return (sshHost != null ? sshHost.hashCode() : 0) * 23 + result
                    + (sshUsername != null ? sshUsername.hashCode() : 0) * 37 + sshPort * 41;
        }
}
