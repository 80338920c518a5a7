/*
 * Gives the application's single frame its view, with an empty JPanel as the view's component.
 */
package lorvino;

import javax.swing.JPanel;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application's main frame.
 */
public class LorviNoView extends FrameView {

    public LorviNoView(SingleFrameApplication app) {
        super(app);
        setComponent(new JPanel());
    }
}
