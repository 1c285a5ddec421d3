/*
 * Runs the Demo_Pixel_Replication plug-in through ImageJ on synthetic black images with white
 * ovals, then checks the windows titled Segmentation that it opens. segment passes macro options
 * to the plug-in and collects those windows, and ellipseCentres checks the overlay each one
 * carries. Each test depends on closeImages having emptied the window list, so that only the
 * current run's output is found.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

// Runs the plug-in through ImageJ as the host calls it; needs a display (xvfb-run -a where there is none).
public class Demo_Pixel_ReplicationTest
{
	/**
	 * Macro option string read by the plug-in's dialogs; the stack test appends " stack" to it.
	 */
	static final String OPTIONS = "number=2 number_0=3 maximum=100";
	
	/**
	 * The left oval spans x 20 to 80 and the right spans x 120 to 170, so x = 100 separates the
	 * two blobs.
	 */
	static ByteProcessor blobs(boolean left, boolean right)
	{
		ByteProcessor bp = new ByteProcessor(200, 120);
		bp.setColor(255);
		if (left)
			bp.fillOval(20, 20, 60, 80);
		if (right)
			bp.fillOval(120, 30, 50, 50);
		return bp;
	}
	
	// Runs the plug-in on imp and returns the Segmentation images it shows, oldest first.
	static ArrayList<ImagePlus> segment(ImagePlus imp, String options)
	{
		// ImageJ hands macro options to dialogs only on threads named as its macro threads are.
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions(options);
		IJ.runPlugIn(imp, "Demo_Pixel_Replication", "");
		// Clearing the options keeps them from reaching later dialogs on this thread.
		Macro.setOptions(null);
		ArrayList<ImagePlus> found = new ArrayList<ImagePlus>();
		int[] ids = WindowManager.getIDList();
		for (int i = 0; ids != null && i < ids.length; i++)
		{
			ImagePlus img = WindowManager.getImage(ids[i]);
			if (img.getTitle().equals("Segmentation"))
				found.add(img);
		}
		return found;
	}
	
	// The overlay holds k ellipses, each centred on foreground of src, and returns their centres.
	static double[][] ellipseCentres(ImagePlus seg, ImageProcessor src, int k)
	{
		Overlay ov = seg.getOverlay();
		assertEquals(k, ov.size());
		double[][] centres = new double[k][];
		for (int i = 0; i < k; i++)
		{
			centres[i] = ov.get(i).getContourCentroid();
			// The casts truncate to a pixel index, so a centre that falls off a blob reads 0 and
			// fails the test.
			assertEquals(255, src.get((int) centres[i][0], (int) centres[i][1]));
		}
		return centres;
	}
	
	/**
	 * Without this, segment would also collect Segmentation windows left open by earlier tests.
	 */
	@After
	public void closeImages()
	{
		int[] ids = WindowManager.getIDList();
		for (int i = 0; ids != null && i < ids.length; i++)
			WindowManager.getImage(ids[i]).close();
	}
	
	@Test
	public void labelsEachBlobAndDrawsOneEllipseInEach()
	{
		ByteProcessor src = blobs(true, true);
		ArrayList<ImagePlus> segs = segment(new ImagePlus("blobs", src), OPTIONS);
		assertEquals(1, segs.size());
		ImageProcessor seg = segs.get(0).getProcessor();
		// These points are the oval centres, (50,60) and (145,55); the two labels may come in
		// either order but must differ.
		int left = seg.get(50, 60), right = seg.get(145, 55);
		assertTrue(left == 127 || left == 255);
		assertTrue(right == 127 || right == 255);
		assertNotEquals(left, right);
		// Background must stay 0, and each foreground pixel must carry its blob's label, split at
		// x = 100.
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 200; x++)
				assertEquals(src.get(x, y) == 0 ? 0 : x < 100 ? left : right, seg.get(x, y));
		double[][] c = ellipseCentres(segs.get(0), src, 2);
		assertTrue((c[0][0] < 100) != (c[1][0] < 100));
		
		// An RGB image is fitted on its 8-bit version.
		closeImages();
		segs = segment(new ImagePlus("blobs", src.convertToRGB()), OPTIONS);
		assertEquals(1, segs.size());
		c = ellipseCentres(segs.get(0), src, 2);
		assertTrue((c[0][0] < 100) != (c[1][0] < 100));
	}
	
	@Test
	public void fitsEachSliceOfAStackOnItsOwnPixels()
	{
		ImageStack stack = new ImageStack(200, 120);
		stack.addSlice(blobs(true, false));
		ByteProcessor slice2 = blobs(false, true);
		stack.addSlice(slice2);
		ArrayList<ImagePlus> segs = segment(new ImagePlus("stack", stack), OPTIONS + " stack");
		// The stack run gives one Segmentation per slice, and index 1 belongs to slice 2.
		assertEquals(2, segs.size());
		ImageProcessor seg = segs.get(1).getProcessor();
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 200; x++)
				if (slice2.get(x, y) == 0)
					assertEquals(0, seg.get(x, y));
		// Both ellipses must sit on slice 2's single blob, which shows that slice 1's pixels were
		// not used.
		ellipseCentres(segs.get(1), slice2, 2);
	}
	
	@Test(timeout = 60000)
	public void fewerForegroundPixelsThanEllipsesMakesNoSegmentation()
	{
		ByteProcessor onePixel = new ByteProcessor(200, 120);
		onePixel.set(100, 60, 255);
		// These images have zero foreground pixels and one foreground pixel.
		ImageProcessor[] images = { new ByteProcessor(200, 120), onePixel };
		for (ImageProcessor ip : images)
		{
			// Called before each run because it covers only the next error, which then goes to the
			// log rather than to a blocking dialog.
			IJ.redirectErrorMessages();
			assertEquals(0, segment(new ImagePlus("few", ip), OPTIONS).size());
		}
	}
}
