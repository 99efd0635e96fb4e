package com.lormezo.sdk.core.backend;

import static org.junit.Assert.assertEquals;

import com.lormezo.sdk.core.backend.session.QualityLevel;
import com.lormezo.sdk.core.ui.views.VncSession;
import com.lormezo.sdk.protocol.encoding.EncodingType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Clipboard text between the app and the remote desktop (Xvnc, read and written with xclip).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteClipboardTest {

    @Test
    public void carriesTextBothWays() throws Exception {
        try (VncSession session = new VncSession(null, null, QualityLevel.HIGH_QUALITY, EncodingType.TIGHT.getId())) {
            VncSession.await("the canvas", () -> session.canvas() != null);

            // Cut on the remote side: xclip owns the clipboard until another owner takes it.
            File text = File.createTempFile("clip", ".txt");
            Files.write(text.toPath(), "caf\u00e9 from the remote side".getBytes(StandardCharsets.UTF_8));
            ProcessBuilder xclip = new ProcessBuilder("xclip", "-selection", "clipboard", "-i", text.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
            xclip.environment().put("DISPLAY", session.vnc.display);
            xclip.start().waitFor();
            VncSession.await("the remote text", () -> "caf\u00e9 from the remote side".equals(String.valueOf(session.clipboard.getText())));
            text.delete();

            // Put into the app's clipboard; the settings hand it to the session when applied.
            session.clipboard.setText("line one\r\nline two");
            session.thread.getClientSettings().apply();
            VncSession.await("the local text", () -> {
                try {
                    return "line one\nline two".equals(session.vnc.x("xclip", "-selection", "clipboard", "-o"));
                } catch (Exception e) {
                    return false;
                }
            });
            assertEquals(0, session.errors.size());
        }
    }
}
