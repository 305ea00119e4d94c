import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Takes the player's name and email before a score is submitted. Its OK hands on to the menu
 * canvas's 99999 step, which keeps the score and opens the score form.
 */
public final class EntryForm extends Form implements CommandListener {
    /** The name, then the email, as last entered. */
    String[] userInfo = new String[2];
    /** The name kept beside a high score. */
    String playerName = "";
    /** Cleared by the 99999 step before it saves. */
    Object entryData;
    /**
     * Both commands share priority 1; the listener tells them apart by identity, so anything but
     * ok counts as Back.
     */
    final Command ok = new Command("OK", Command.OK, 1);
    final Command back = new Command("Back", Command.BACK, 1);
    private PumpItUp app;
    private TextField nameField = new TextField("Name", "", 20, TextField.ANY);
    private TextField emailField = new TextField("Email", "", 40, TextField.EMAILADDR);

    public EntryForm(PumpItUp pumpItUp) {
        super("Submit score");
        app = pumpItUp;
        append(nameField);
        append(emailField);
        addCommand(ok);
        addCommand(back);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == ok) {
            // The name and email are stored only on OK. Back leaves the last ones in place.
            userInfo[0] = nameField.getString();
            userInfo[1] = emailField.getString();
            playerName = userInfo[0];
            // The state is set first because handleSelect runs the step it names.
            PumpItUp.screenState = 99999;
            app.menuCanvas.handleSelect();
        } else {
            PumpItUp.screenState = 2;
            app.display.setCurrent(app.menuCanvas);
        }
    }

    /**
     * Slot 5, which the callers fill with the last score and name, takes its place in the top five
     * (above an equal score), and the table is written to the store.
     */
    final void save() {
        int[] highScores = app.menuCanvas.highScores;
        String[] initials = app.menuCanvas.initials;
        // Moves slot 5 up while it is at least the score above it, so the arrays need six slots.
        // For example, 500,400,300,200,100 with a new 300 in slot 5 ends as
        // 500,400,300(new),300,200, and 100 drops to slot 5.
        for (int i = 5; i > 0 && highScores[i] >= highScores[i - 1]; i--) {
            int kept = highScores[i - 1];
            highScores[i - 1] = highScores[i];
            highScores[i] = kept;
            String name = initials[i - 1];
            initials[i - 1] = initials[i];
            initials[i] = name;
        }
        // Slot 5 is not stored, because the store writes only slots 0 to 4.
        app.recordStore.write();
    }
}
