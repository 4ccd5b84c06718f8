/*
 * Boots the MIDlet with Phone and steps through its front end by key taps and timed frames: the
 * sound question, the splashes, the title menu and the screens behind its items. Menus are read
 * from GameScreen.menus as arrays of text ids, and select moves the cursor by text id. Saved
 * settings and progress are set up with GameCanvas.writeSaveData before a start and checked with
 * loadSaveData.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The front end: loading, the sound question, the splash screens, the title menu and its screens.
public class FrontEndTest
{
	/**
	 * Runs once before any test, so every start in this class sees the property.
	 */
	@BeforeClass
	public static void moreGamesInTheMenu()
	{
		// This suite property puts More games in the main menu.
		Phone.emulator.property("MoreGames_Impl", "static");
	}

	static int[] items()
	{
		return GameScreen.menus[GameScreen.menuIndex];
	}

	/**
	 * Taps down until the cursor rests on the item that shows this text id, then picks it. The id
	 * must be in the current menu.
	 */
	static void select(int text)
	{
		while (items()[GameScreen.cursor] != text)
			Phone.tap(Phone.DOWN);
		Phone.tap(Phone.LEFT_SOFT);
	}

	@Test
	public void startAnswersTheSoundQuestionAndShowsTheSplashesThenTheTitle()
	{
		Phone.start();
		Phone.frame(20);
		// State 10 is the sound question, shown on the first frame.
		assertEquals(10, GameScreen.state);
		Phone.tap(Phone.LEFT_SOFT);
		assertTrue(GameScreen.soundOn);
		// Byte 0 of the save records the answer, with 1 for sound on.
		assertEquals(1, GameCanvas.loadSaveData()[0]);
		assertEquals(1, GameScreen.state);
		// The splashes last between 8.9 s and 9.1 s before the title (state 2). The title's menu
		// appears 2 s later, and menuIndex stays -1 until then.
		Phone.run(8900);
		assertEquals(1, GameScreen.state);
		Phone.run(200);
		assertEquals(2, GameScreen.state);
		assertEquals(-1, GameScreen.menuIndex);
		Phone.run(2000);
		assertEquals(0, GameScreen.menuIndex);

		// The right soft key turns sound off; a key opens the title menu before 2 s.
		Phone.start();
		Phone.frame(20);
		Phone.tap(Phone.RIGHT_SOFT);
		assertFalse(GameScreen.soundOn);
		assertEquals(0, GameCanvas.loadSaveData()[0]);
		Phone.run(9100);
		assertEquals(2, GameScreen.state);
		Phone.tap(Phone.FIRE);
		assertEquals(0, GameScreen.menuIndex);
	}

	@Test
	public void theMenuCursorWrapsAndTheSoundItemIsSavedAndRestored()
	{
		Phone.toMenu();
		assertArrayEquals(new int[] {6, 7, 8, 9, 15, 10}, items());
		// The cursor wraps: up from item 0 lands on the last of the six items, and down from there
		// returns to 0.
		Phone.tap(Phone.UP);
		assertEquals(5, GameScreen.cursor);
		Phone.tap(Phone.DOWN);
		assertEquals(0, GameScreen.cursor);
		select(7);
		assertEquals(1, GameScreen.menuIndex);
		assertEquals(12, items()[0]);
		// Fire on the sound item turns sound on, saves the setting and relabels the item from text
		// 12 to text 11.
		Phone.tap(Phone.FIRE);
		assertTrue(GameScreen.soundOn);
		assertEquals(11, items()[0]);
		assertEquals(1, GameCanvas.loadSaveData()[0]);
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(0, GameScreen.menuIndex);

		// loadProgress reads byte 0 back and restores soundOn.
		GameScreen.soundOn = false;
		GameScreen.loadProgress();
		assertTrue(GameScreen.soundOn);
	}

	@Test
	public void helpAboutAndMoreGamesScrollAndGoBack()
	{
		Phone.toMenu();
		// Pairs of a menu text id and the text id of the screen it opens: 8 opens 58, 9 opens 59
		// and 15 opens 44.
		int[] texts = {8, 58, 9, 59, 15, 44};
		for (int i = 0; i < texts.length; i += 2)
		{
			select(texts[i]);
			assertEquals(8, GameScreen.state);
			assertEquals(texts[i + 1], GameScreen.instance.textId);
			if (texts[i] == 8)
			{
				// Scrolling is checked only on the screen behind item 8: one tap down moves scroll
				// to 1.
				Phone.tap(Phone.DOWN);
				assertEquals(1, GameScreen.instance.scroll);
				assertTrue(GameScreen.instance.canScrollUp);
				Phone.tap(Phone.UP);
				assertEquals(0, GameScreen.instance.scroll);
			}
			Phone.tap(Phone.RIGHT_SOFT);
			assertEquals(2, GameScreen.state);
			assertEquals(0, GameScreen.menuIndex);
		}
	}

	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception
	{
		Phone.toMenu();
		select(10);
		assertEquals(8, GameScreen.state);
		assertEquals(39, GameScreen.instance.textId);
		// The right soft key declines and returns to the title menu.
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(2, GameScreen.state);
		assertEquals(0, GameScreen.menuIndex);
		select(10);
		Phone.tap(Phone.LEFT_SOFT);
		// Yes sets state 127. The MIDlet then ends on another thread, so the test polls up to 100
		// times at 20 ms.
		assertEquals(127, GameScreen.state);
		for (int i = 0; i < 100 && !Phone.emulator.destroyed; i++)
			Thread.sleep(20);
		assertTrue(Phone.emulator.destroyed);
	}

	@Test
	public void playOffersNewGameOrContinue()
	{
		// With -1 in byte 1 there is no saved level, so Play lists only items 13 and 18.
		GameCanvas.writeSaveData(new byte[] {0, -1});
		Phone.toMenu();
		select(6);
		assertArrayEquals(new int[] {13, 18}, items());
		select(18);
		assertEquals(0, GameScreen.menuIndex);
		select(6);
		// A press and one frame with no release: left soft on the first item, 13, starts a new
		// game at once in state 6 and saves level 0. The next frame moves to state 7.
		Phone.canvas.keyPressed(Phone.LEFT_SOFT);
		Phone.frame(20);
		assertEquals(6, GameScreen.state);
		assertEquals(0, GameCanvas.loadSaveData()[1]);
		Phone.frame(20);
		assertEquals(7, GameScreen.state);

		// A saved level 3 puts item 14 ahead of the others. Item 13 then asks first (text 41),
		// while 14 goes straight to state 7 at level 3.
		GameCanvas.writeSaveData(new byte[] {0, 3, 1, 2, 0, 1});
		Phone.toMenu();
		select(6);
		assertArrayEquals(new int[] {14, 13, 18}, items());
		select(13);
		assertEquals(8, GameScreen.state);
		assertEquals(41, GameScreen.instance.textId);
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(0, GameScreen.menuIndex);
		select(6);
		select(14);
		assertEquals(7, GameScreen.state);
		assertEquals(3, GameScreen.levelIndex);
	}

	@Test
	public void musicIsQueuedAndOpenedOnlyWithSoundOn() throws Exception
	{
		Phone.toMenu();
		// Waits up to 4 s for the music queued during the boot to drain, so that index 0 below is
		// the new entry.
		for (int i = 0; i < 200 && SoundManager.queueCount != 0; i++)
			Thread.sleep(20);
		GameScreen.soundOn = false;
		SoundManager.playTrack(0);
		assertEquals(0, SoundManager.queueCount);
		GameScreen.soundOn = true;
		Object before = SoundManager.player;
		SoundManager.playTrack(0);
		assertEquals("title.mid", SoundManager.queue[0].label);
		// The player is opened off the test thread, so the test polls up to 4 s for it to be
		// replaced.
		for (int i = 0; i < 200 && (SoundManager.player == before || SoundManager.player == null); i++)
			Thread.sleep(20);
		assertNotSame(before, SoundManager.player);
		assertNotNull(SoundManager.player);
	}
}
