/*
 * Form that lets the player edit a name of up to 10 characters and save it with the current
 * progress. OK with a non-blank name stores a record in the slot found for the current level,
 * persists the data, waits a second, sets scene 4 and hands the display back to the game canvas.
 * The cancel-type command deletes the last character instead.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

class NameInputForm extends Form implements CommandListener, ItemStateListener
{
	public Command	okCommand		= null;
	public Command	deleteCommand	= null;
	public TextField nameField = null;

	NameInputForm(String title)
	{
		super(title);

		// Prefilled from playerName so a repeat entry needs no typing.
		nameField = new TextField(TextManager.getText(36), "", 10, TextField.ANY);
		nameField.setLayout(Item.LAYOUT_CENTER);
		nameField.setString(JumpingMonkey.playerName);
		append(nameField);

		okCommand = new Command(TextManager.getText(35), Command.OK, 1);
		deleteCommand = new Command(TextManager.getText(34), Command.CANCEL, 1);
		addCommand(okCommand);
		addCommand(deleteCommand);
		setCommandListener(this);
		setItemStateListener(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		if ((c == okCommand) && (nameField.getString().trim().length() > 0))
		{
			// Slot chosen for the current level before saving the field's text with
			// GameData.progress.
			int i = JumpingMonkey.findBestSlot(GameData.levelIndex, false);

			JumpingMonkey.saveRecord(GameData.levelIndex, i, nameField.getString(), GameData.progress);

			JumpingMonkey.persistData(true);

			try
			{
				Thread.sleep(1000L);
			}
			catch (Exception e)
			{}

			JumpingMonkey.setScene(4);

			FrozenJump.game.showNotify();

			Display.getDisplay(FrozenJump.instance).setCurrent(FrozenJump.game);

			// Remembered only after a successful save, to prefill the next form.
			JumpingMonkey.playerName = nameField.getString();
		}
		else if ((c == deleteCommand) && (nameField.getString().trim().length() > 0))
		{
			// Removes one character, e.g. "ABC" becomes "AB"; a field of only spaces fails the
			// trim check above and is left unchanged.
			nameField.setString(nameField.getString().substring(0, nameField.getString().length() - 1));
			nameField.notifyStateChanged();
		}
	}

	public void itemStateChanged(Item item)
	{
		if (item == nameField)
		{}
	}
}
