/*
 * Checks ImageCache's static slot table. Names retain counted slots, reloadAll, loadImage and
 * reloadAt decode what the load list holds, and compact frees the slots whose count reached zero.
 * A snapshot of the statics is taken before each test and put back after it, so later tests see
 * the cache as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ImageCache's shared slots: retains and releases are counted, decoding waits on the load list and
 * freeing on the unload list. engine/sheet.rsp is a 32x32 image; engine/none.rsp does not exist.
 */
public class ImageCacheTest {
	private Statics saved;
	private ImageCache cache;

	@Before
	public void emptyCache() throws Exception {
		Emulator.device();
		// The snapshot is taken before the constructor runs, so restore also undoes whatever the
		// constructor writes into the statics.
		saved = new Statics(ImageCache.class);
		cache = new ImageCache();
	}

	@After
	public void restoreCache() throws Exception {
		saved.restore();
	}

	@Test
	public void slotIsSharedByNameAndFreedOnlyAfterTheLastRelease() throws Exception {
		int sheet = ImageCache.retainImage("engine/sheet.png");
		assertEquals("the extension is dropped, so the name shares the slot", sheet, ImageCache.retainImage("engine/sheet"));
		// Same name with key 3 must land in a different slot from the plain name.
		int keyed = ImageCache.retainImageSlot("engine/sheet", 3);
		assertTrue("another key takes another slot", keyed != sheet);
		// Decodes every slot on the load list, so both the plain and the keyed slot hold an image.
		cache.reloadAll();
		Image image = ImageCache.images[sheet];
		assertNotNull(image);

		// Two retains were taken on this slot, so this release leaves one holder and compact keeps
		// the image.
		ImageCache.releaseImage(sheet);
		ImageCache.compact();
		assertSame("one holder is left, so the image stays", image, ImageCache.images[sheet]);
		ImageCache.releaseImageByName("engine/sheet");
		assertSame("at zero the slot is only queued for unload", image, ImageCache.images[sheet]);
		// Taking the slot off the unload queue finds the image still decoded, so nothing goes back
		// on the load list.
		assertEquals(sheet, ImageCache.retainImage("engine/sheet"));
		assertEquals("retained again while queued, it needs no reload", 0, ImageCache.loadListSize);
		ImageCache.compact();
		assertSame(image, ImageCache.images[sheet]);

		ImageCache.releaseImage(sheet);
		ImageCache.compact();
		assertNull(ImageCache.images[sheet]);
		assertNotNull(ImageCache.images[keyed]);
		// Retaining a missing file still succeeds, because retain only queues the slot and never
		// decodes.
		assertEquals("the freed slot is the first one reused", sheet, ImageCache.retainImage("engine/none"));
	}

	@Test
	public void loadListDecodesLaterAndTheBattleLoadTakesOneImagePerStep() throws Exception {
		int missing = ImageCache.retainImage("engine/none");
		int sheet = ImageCache.retainImage("engine/sheet");
		assertEquals(2, ImageCache.loadListSize);
		assertNull("retaining decodes nothing", ImageCache.images[sheet]);
		// loadImage returns the slot on success and -1 on failure; the failed entry stays queued.
		assertEquals("a missing file fails and stays on the list", -1, cache.loadImage(missing));
		assertEquals(sheet, cache.loadImage(sheet));
		assertEquals(32, ImageCache.images[sheet].getWidth());
		assertEquals(1, ImageCache.loadListSize);
		// A slot retained and released before any load is dropped from the list and handed out
		// again at once.
		int later = ImageCache.retainImage("engine/later");
		ImageCache.releaseImage(later);
		assertEquals("released before its load, a slot leaves the list", 1, ImageCache.loadListSize);
		assertEquals("and is free at once", later, ImageCache.retainImage("engine/other"));
		ImageCache.releaseImage(later);
		ImageCache.releaseImageByName("engine/sheet");

		// CodeBuilder.advance: step 0 frees the queued releases, steps 1..n decode one image each
		int keyed = ImageCache.retainImageSlot("engine/sheet", 7);
		// The list now holds the missing file's slot and the keyed slot.
		assertEquals(2, ImageCache.loadListSize);
		// Step 0 frees the sheet queued for unload; the keyed slot is queued but not yet decoded.
		cache.reloadAt(0);
		assertNull(ImageCache.images[sheet]);
		assertNull(ImageCache.images[keyed]);
		// Step 1 tries the missing file, which fails, so both entries remain.
		cache.reloadAt(1);
		assertEquals(2, ImageCache.loadListSize);
		// Step 2 decodes the keyed slot, and the list ends empty even though the missing file
		// never loaded.
		cache.reloadAt(2);
		assertEquals(32, ImageCache.images[keyed].getHeight());
		assertEquals("the last step empties the list", 0, ImageCache.loadListSize);
	}
}
