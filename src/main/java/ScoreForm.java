import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows the score and name about to be sent. Submit hands on to the menu canvas's 240 step, which
 * sends them and shows the ranking; Back returns to the menu.
 */
public final class ScoreForm extends Form implements CommandListener {
    /**
     * Both commands share priority 1, and anything but submit is taken as Back.
     */
    final Command submit = new Command("Submit", Command.OK, 1);
    final Command back = new Command("Back", Command.BACK, 1);
    private PumpItUp app;
    private StringItem scoreItem = new StringItem("Score: ", "");
    private StringItem nameItem = new StringItem("Name: ", "");

    public ScoreForm(PumpItUp pumpItUp) {
        super("Submit score");
        app = pumpItUp;
        append(scoreItem);
        append(nameItem);
        addCommand(submit);
        addCommand(back);
        setCommandListener(this);
    }

    public final void setEntry(int score, String name) {
        scoreItem.setText(String.valueOf(score));
        nameItem.setText(name);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == submit) {
            // The state is set before handleSelect, which runs the step the state names.
            PumpItUp.screenState = 240;
            app.menuCanvas.handleSelect();
        } else {
            // Back sends nothing and returns to the main menu.
            PumpItUp.screenState = 2;
        }
        // A failed request leaves the main menu (state 2) to show.
        app.display.setCurrent(app.menuCanvas);
    }
}
