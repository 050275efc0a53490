/*
 * Tests chessboard camera calibration on sample photos. Setup runs once for the class: it copies
 * six board images and one other photo into temporary folders, adds a non-image text file to each
 * folder, then runs corner detection and calibration on a single shared instance.
 * detectChessboards has to run before calibrateCamera. The tests then check the output files from
 * main, corner finding, ranges for the intrinsics, and undistortion.
 */
package kapitel15;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

/** Runs on the chessboard photos of Debian's package opencv-doc. */
public class CameraCalibrationUsingOpenCVTest
{
  static final String DATA = "/usr/share/doc/opencv-doc/examples/data/";
  static final String[] BOARDS = { "left01.jpg", "left02.jpg", "left03.jpg", "left04.jpg", "left05.jpg", "left06.jpg" };

  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static File boards, photos, corners, undistorted;
  static CameraCalibrationUsingOpenCV camCal;

  @BeforeClass
  public static void calibrate() throws Exception
  {
    boards = tmp.newFolder("boards");
    photos = tmp.newFolder("photos");
    corners = tmp.newFolder("corners");
    undistorted = tmp.newFolder("undistorted");
    for( String name : BOARDS )
      Files.copy( Path.of(DATA + name), boards.toPath().resolve(name) );
    Files.copy( Path.of(DATA + "left12.jpg"), photos.toPath().resolve("photo.jpg") );
    // The file counts asserted later hold only if these text files produce no output.
    Files.writeString( boards.toPath().resolve("notes.txt"), "no image" );
    Files.writeString( photos.toPath().resolve("notes.txt"), "no image" );

    // A 9 by 6 pattern gives 54 corners, the count expected when the corners are found.
    camCal = new CameraCalibrationUsingOpenCV( new Size(9,6), false );
    camCal.detectChessboards( boards.getPath(), corners.getPath() );
    camCal.calibrateCamera();
  }

  @Test
  public void mainWritesCornersAndUndistortedImages() throws Exception
  {
    // Fresh folders keep these counts apart from the output of setup.
    File cornersOut = tmp.newFolder(), undistortedOut = tmp.newFolder();
    CameraCalibrationUsingOpenCV.main( new String[] { boards.getPath(), photos.getPath(),
                                                      cornersOut.getPath(), undistortedOut.getPath() } );
    for( String name : BOARDS )
    {
      assertTrue( name, new File(cornersOut, "cb_col_" + name).isFile() );
      assertTrue( name, new File(undistortedOut, name).isFile() );
    }
    assertTrue( new File(undistortedOut, "photo.jpg").isFile() );
    assertEquals( BOARDS.length, cornersOut.list().length );
    // Six board images plus photo.jpg make 7 files, with no entry for notes.txt.
    assertEquals( BOARDS.length + 1, undistortedOut.list().length );
  }

  @Test
  public void findCornersOnPhotoAndBlankImage()
  {
    Mat gray = Imgcodecs.imread( DATA + "left01.jpg", Imgcodecs.IMREAD_GRAYSCALE );
    MatOfPoint2f found = new MatOfPoint2f();
    assertTrue( camCal.findCorners( gray, found, null ) );
    assertEquals( 54, found.total() );

    // An all-zero image holds no pattern, so no corners should be found.
    Mat blank = Mat.zeros( 480, 640, CvType.CV_8UC1 );
    assertFalse( camCal.findCorners( blank, new MatOfPoint2f(), null ) );
  }

  @Test
  public void calibrationGivesPlausibleIntrinsics()
  {
    // fx and fy must agree within 5 percent of fx.
    assertEquals( camCal.fx, camCal.fy, 0.05 * camCal.fx );
    // The principal point must lie within 80 pixels of 320,240, the center of a 640 by 480 frame.
    assertEquals( 320, camCal.cx, 80 );
    assertEquals( 240, camCal.cy, 80 );
    assertTrue( "" + camCal.lastReprojError, camCal.lastReprojError > 0 && camCal.lastReprojError < 10 );
    // A tolerance of 0 demands these coefficients be exactly zero.
    assertEquals( 0, camCal.k4, 0 );
    assertEquals( 0, camCal.k5, 0 );
    assertEquals( 0, camCal.k6, 0 );
  }

  @Test
  public void undistortedImageKeepsSizeAndChanges()
  {
    camCal.undistortImages( photos.getPath(), undistorted.getPath() );
    Mat in = Imgcodecs.imread( DATA + "left12.jpg", Imgcodecs.IMREAD_COLOR );
    Mat out = Imgcodecs.imread( new File(undistorted, "photo.jpg").getPath(), Imgcodecs.IMREAD_COLOR );
    assertEquals( in.size(), out.size() );
    Mat diff = new Mat();
    Core.absdiff( in, out, diff );
    // A positive sum in channel 0 means at least one pixel differs in the first channel.
    assertTrue( Core.sumElems(diff).val[0] > 0 );
  }
}
