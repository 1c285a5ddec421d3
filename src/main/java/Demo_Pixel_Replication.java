/*
 * An ImageJ filter that fits a Gaussian mixture to foreground pixel coordinates and shows the
 * result. run() asks for the cluster count, replicate count and iteration limit, then turns the
 * image into a distance map and fills two shared lists from the selection: UniqPts, with each
 * foreground pixel once, and PrPts, with each pixel repeated by its rounded distance. computeGMM()
 * trains several EM models on PrPts from random means drawn out of UniqPts and keeps the one with
 * the highest total log-likelihood. That model then labels every unique pixel on a copy of the
 * image, and its covariances become ellipse overlays.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.EllipseRoi;
import ij.gui.GenericDialog;
import ij.gui.Overlay;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import org.bytedeco.javacpp.indexer.DoubleIndexer;
import org.bytedeco.javacpp.indexer.FloatIndexer;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_imgproc;
import org.bytedeco.javacpp.opencv_ml;

// Fits a Gaussian mixture to the foreground pixels, each pixel replicated according to
// its distance-transform value, then labels the pixels and draws the component ellipses.
public class Demo_Pixel_Replication implements PlugInFilter 
{
	/**
	 * Set only by showDialog(), always in the range 2 to 6.
	 */
	int k; // number of ellipses
	int Replicates = 5;
	int MaxIter = 100;
	Random rnd;
	
	/**
	 * UniqPts seeds the means and is the set labelled afterwards, while PrPts, where thicker
	 * regions appear more often, is the only EM training input.
	 */
	ArrayList<opencv_core.Point2f> UniqPts = new ArrayList<opencv_core.Point2f>();
	ArrayList<opencv_core.Point2f> PrPts   = new ArrayList<opencv_core.Point2f>();
	
	public Demo_Pixel_Replication()
	{
		rnd = new java.util.Random();
	}
	
	public int setup(String arg, ImagePlus imp) 
	{
		// Returning DONE stops ImageJ from calling run() at all.
		if (IJ.versionLessThan("1.37j"))
			return DONE;
		else
			return DOES_ALL+DOES_STACKS+SUPPORTS_MASKING;
	}
	
	public boolean showDialog()
	{
		String items[] = { "2", "3", "4", "5", "6" };
		GenericDialog gd = new GenericDialog("Number of ellipses");
		gd.addChoice("Number of ellipses:", items, items[2]);
		gd.addNumericField("Number of replicates", Replicates, 0);
		gd.addNumericField("Maximum number of iterations", MaxIter, 0);
		gd.showDialog();
		if (gd.wasCanceled()) 
		    return false;
		// The choice index maps to the count by adding 2, so the default item at index 2 gives 4.
		k = gd.getNextChoiceIndex()+2;
		Replicates = (int) gd.getNextNumber();
		MaxIter = (int) gd.getNextNumber();
		return true;
	}

	public void run(ImageProcessor ip) 
	{
		// The lists are fields, so without clearing, the points of a previous run or slice would
		// be fitted again.
		UniqPts.clear();
		PrPts.clear();
		if (!showDialog())
			return;
		// convertToByte(true) scales to 8 bits, so every nonzero pixel counts as foreground for
		// the distance transform.
		opencv_core.IplImage ipl = ip2ipl(ip);
		Rectangle roi = ip.getRoi();
		opencv_core.CvMat DT = DistTransform(ipl);
		ipl.release();
		
		FloatIndexer DTidx = DT.createIndexer();
		for (int y = roi.y; y < roi.y+roi.height; y++)
		{
			for (int x = roi.x; x < roi.x+roi.width; x++)
			{
				// The distance to the nearest zero pixel, rounded, is the repeat count: 2.6 adds
				// the pixel three times to PrPts, while 0.4 rounds to 0 and drops the pixel from
				// both lists.
				long pr = Math.round(DTidx.get(y,x));
				if (pr > 0)
				{
					opencv_core.Point2f pt = new opencv_core.Point2f(x, y);
					UniqPts.add(pt);
					long n_pixel_replicates = Math.round(pr/1.0);
					if (n_pixel_replicates == 0)
						n_pixel_replicates = 1;
					for (int i = 0; i < n_pixel_replicates; i++)
						PrPts.add(pt);
				}
			}
		}
		DT.release();
		IJ.log(String.format("%d unique points, %d pixel rep points", UniqPts.size(), PrPts.size()));
		if (UniqPts.size() < k)
		{
			IJ.error("Demo Pixel Replication", String.format(
				"%d foreground pixels, fewer than the %d ellipses asked for", UniqPts.size(), k));
			return;
		}
		
		opencv_ml.EM em = computeGMM(k);
		
		ImageProcessor ip2 = ip.duplicate();
		
		opencv_core.Mat x = new opencv_core.Mat(1,2,opencv_core.CV_32FC1);
		FloatIndexer idx = x.createIndexer();
		// Label r becomes (r+1)*delta-1, so with k=4 (delta 64) the labels 0 to 3 are drawn as 63,
		// 127, 191 and 255.
		int delta = 256/k;
		for (Iterator<opencv_core.Point2f> it = UniqPts.iterator(); it.hasNext();)
		{
			opencv_core.Point2f pt = it.next();
			idx.put(0, 0, pt.x());
			idx.put(0, 1, pt.y());
			// predict() returns a pair whose second element is the index of the most probable
			// component.
			double r = em.predict(x).y();
			int col = (int)r+1;
			int val = col*delta-1;
			ip2.set((int)pt.x(), (int)pt.y(), val);
		}
		ImagePlus imp2 = new ImagePlus("Segmentation", ip2);
		imp2.show();
		
		opencv_core.Mat means = em.getMat("means");
		opencv_core.MatVector covs = em.getMatVector("covs");
		Overlay ov = new Overlay();
		for (int i = 0; i < k; i++)
		{
			opencv_core.Mat vals = new opencv_core.Mat();
			opencv_core.Mat vects = new opencv_core.Mat();
			// eigen() puts the eigenvalues in a column and the eigenvectors in rows, and the
			// comparison below makes j1 the larger one, the major axis.
			opencv_core.eigen(covs.get(i), vals, vects);
			DoubleIndexer val_idx = vals.createIndexer();
			int j1, j2;
			if (val_idx.get(0,0) > val_idx.get(1,0))
			{
				j1 = 0; j2 = 1;
			}
			else
			{
				j1 = 1; j2 = 0;
			}
			// Each semi-axis is sqrt(20*lambda/3); an eigenvalue of 30 gives sqrt(200), about 14.1
			// pixels.
			double a = Math.sqrt(5*val_idx.get(j1,0)*4/3);
			double b = Math.sqrt(5*val_idx.get(j2,0)*4/3);
			opencv_core.Mat meani = means.row(i);
			opencv_core.Mat vect1 = vects.row(j1);
			EllipseRoi er = makeEllipseRoi(meani, vect1, a, b);
			er.setStrokeWidth(2);
			er.setStrokeColor(Color.red);
			ov.add(er);
		}
		imp2.setOverlay(ov);
	}
	
	private opencv_core.IplImage ip2ipl(ImageProcessor ip)
	{
		BufferedImage bi = ip.convertToByte(true).getBufferedImage();
		return opencv_core.IplImage.createFrom(bi);
	}
	
	private opencv_core.CvMat DistTransform(opencv_core.IplImage img)
	{
		opencv_core.CvSize sz = opencv_core.cvGetSize(img);
		// The result is a single-channel float map of the same size, read with (y,x) indexing in
		// run().
		opencv_core.CvMat dst_img = opencv_core.CvMat.create(sz.height(), sz.width(), opencv_core.CV_32FC1);
		opencv_imgproc.cvDistTransform(img, dst_img);
		return dst_img;
	}
	
	private opencv_core.Mat PrPts2Mat(ArrayList<opencv_core.Point2f> PrPts, double frac)
	{
		ArrayList<opencv_core.Point2f> PrPts_tmp = new ArrayList<opencv_core.Point2f>(PrPts);
		Collections.shuffle(PrPts_tmp);
		// Keeps the first floor(size*frac) shuffled points; 1000 points at 0.25 gives 250.
		int k = (int) (PrPts_tmp.size()*frac);
		return PrPts2Mat(new ArrayList<opencv_core.Point2f>(PrPts_tmp.subList(0,k)));
	}
	
	private opencv_core.Mat PrPts2Mat(ArrayList<opencv_core.Point2f> PrPts)
	{
		// One float row per sample, holding x then y, the layout trainE and predict expect.
		opencv_core.Mat samples = new opencv_core.Mat(PrPts.size(), 2, opencv_core.CV_32FC1);
		FloatIndexer idx = samples.createIndexer();
		int row = 0;
		for (Iterator<opencv_core.Point2f> it = PrPts.iterator(); it.hasNext(); row++)
		{
			opencv_core.Point2f pt = it.next();
			idx.put(row, 0, pt.x());
			idx.put(row, 1, pt.y());
		}
		return samples;
	}
	
	private opencv_ml.EM computeGMM(int k)
	{
		opencv_ml.EM em_best = new opencv_ml.EM();
		// Starting far below any real score lets the first replicate's result replace it, and the
		// strict comparison keeps the earlier replicate on a tie.
		double curr_score, best_score = -1e300;
		int i_best =  0;
		
		for (int i = 1; i <= Replicates; i++)
		{
			IJ.log(String.format("replicate %d", i));
			opencv_ml.EM em = new opencv_ml.EM();
			opencv_core.Mat log_likelihoods = new opencv_core.Mat(PrPts.size(), 1, opencv_core.CV_64FC1);
			opencv_core.Mat labels  = new opencv_core.Mat(PrPts.size(), 1, opencv_core.CV_32FC1);
			// Both helpers return empty matrices, which trainE treats as not supplied.
			opencv_core.Mat covs    = makeInitCovs(k);
			opencv_core.Mat weights = makeInitWeights(k);
			
			em.set("nclusters", k);
			// Generic covariance matrices allow rotated components, which the eigenvector-based
			// ellipses rely on.
			em.set("covMatType", opencv_ml.EM.COV_MAT_GENERIC);
			em.set("maxIters", MaxIter);
			em.set("epsilon", 1e-6);
			
			opencv_core.Mat samples = PrPts2Mat(PrPts);
			// Fresh random means are the only thing that makes the replicates differ, since the
			// samples are the same each time.
			opencv_core.Mat means   = randomInitMeans(k);
			
			IJ.log("calling trainE");
			// the fifth argument receives the per-sample log-likelihoods, summed below as the score
			boolean bRet = em.trainE(samples, means, covs, weights, log_likelihoods, labels, new opencv_core.Mat());
			if (!bRet)
				IJ.log("trainE() returned false!");
			
			// The scores are comparable across replicates because every replicate is trained on
			// the same samples.
			curr_score = addUp(log_likelihoods.col(0));
			IJ.log(String.format("score = %f", curr_score));
			if (curr_score > best_score)
			{
				best_score = curr_score;
				em_best = em;
				i_best = i;
			}
		}
		IJ.log(String.format("best replicate was %d", i_best));
		return em_best;
	}
	
	private double addUp(opencv_core.Mat mat)
	{
		// Reads the matrix as double values, matching the CV_64FC1 log-likelihood column.
		DoubleIndexer idx = mat.createIndexer();
		double sum = 0.0;
		for (int y = 0; y < mat.rows(); y++)
			sum += idx.get(y,0);
		return sum;
	}
	
	private opencv_core.Mat makeInitCovs(int k)
	{
		opencv_core.Mat covs = new opencv_core.Mat();
		return covs;
	}
	
	private opencv_core.Mat makeInitWeights(int k)
	{
	    opencv_core.Mat weights = new opencv_core.Mat();
		return weights;
	}
	
	private EllipseRoi makeEllipseRoi(opencv_core.Mat mean, opencv_core.Mat vect1, double a, double b)
	{
		opencv_core.Mat pt1 = new opencv_core.Mat();
		opencv_core.Mat pt2 = new opencv_core.Mat();
		// The axis endpoints are mean plus and minus a times the major eigenvector: mean (50,40),
		// vector (1,0) and a=10 give (60,40) and (40,40).
		opencv_core.scaleAdd(vect1, a, mean, pt1);
		opencv_core.scaleAdd(vect1, -a, mean, pt2);
		// EllipseRoi takes the major-axis endpoints plus the minor/major ratio, so b never enters
		// as a length.
		double f = b/a;
		DoubleIndexer idx = pt1.createIndexer();
		DoubleIndexer idx2 = pt2.createIndexer();
		return new EllipseRoi(idx.get(0,0), idx.get(0,1), idx2.get(0,0), idx2.get(0,1), f);
	}

	private opencv_core.Mat randomInitMeans(int k)
	{
		// Drawn indices are remembered so that no pixel seeds two means; repeated draws are simply
		// retried.
		HashSet chosen = new HashSet<Integer>();
		opencv_core.Mat mat = new opencv_core.Mat(k, 2, opencv_core.CV_64FC1);
		DoubleIndexer idx = mat.createIndexer();
		int count = 0;
		// run() returns before this with fewer than k distinct foreground pixels, so the loop finishes.
		while (count < k)
		{
			int i = rnd.nextInt(UniqPts.size());
			if (!chosen.contains(i))
			{
				opencv_core.Point2f pt = UniqPts.get(i);
				idx.put(count, 0, pt.x());
				idx.put(count, 1, pt.y());
				chosen.add(i);
				IJ.log(String.format("random pt %d: (%.0f,%.0f)", count, pt.x(), pt.y()));
				count++;
			}
		}
		
		for (int y = 0; y < mat.rows(); y++)
		{
			for (int x = 0; x < mat.cols(); x++)
			{
				IJ.log(String.format("means(%d,%d) = %f", y, x, idx.get(y, x)));
			}
		}
		return mat;
	}
}
