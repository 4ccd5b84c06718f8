import static org.junit.Assert.*;

import org.junit.Test;

public class FrontEndTest
{
	@Test
	public void startLoadsToTheSoundQuestion()
	{
		Phone.start();
		assertNotNull(Phone.canvas);
		Phone.frame(20);
		assertEquals(10, GameScreen.state);
		assertEquals("Enable sound?", GameScreen.getString(36));
		assertNotNull(GameScreen.ballSprite.parts);
	}
}
