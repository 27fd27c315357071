/*
 * MIDlet entry point that stores itself in a static field and, on the first startApp only, creates
 * and initialises the shared game; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FrozenJump extends MIDlet
{
	public static JumpingMonkey	game;

	public static FrozenJump	instance;

	public FrozenJump()
	{
		FrozenJump.instance = this;
	}

	@Override
	protected void destroyApp(boolean unconditional)
	{}

	@Override
	protected void pauseApp()
	{}

	@Override
	protected void startApp()
	{
		if (FrozenJump.game == null)
		{
			FrozenJump.game = new JumpingMonkey(this, Display.getDisplay(this));

			FrozenJump.game.init();
		}
	}
}
