/*
 * Starts the application through main, then checks that its main frame is showing, contains the
 * main view's component and has the expected title.
 */
package lorvino;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LorviNoAppTest {

    @Test
    public void mainShowsTheMainFrameWithTheViewAndTitle() throws Exception {
        LorviNoApp.main(new String[0]);
        // Runs an empty task on the event thread and waits for it, so that any start-up work
        // queued before it has finished before the frame is checked.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        LorviNoApp app = LorviNoApp.getApplication();
        JFrame frame = app.getMainFrame();
        assertTrue(frame.isShowing());
        assertTrue(SwingUtilities.isDescendingFrom(app.getMainView().getComponent(), frame));
        assertEquals("LorviNo", frame.getTitle());
    }
}
