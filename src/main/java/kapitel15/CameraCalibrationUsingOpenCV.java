package kapitel15;

import java.io.File;
import java.util.ArrayList;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point3;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class CameraCalibrationUsingOpenCV
{
  static { System.loadLibrary(Core.NATIVE_LIBRARY_NAME); }

  /** number of processed frames */
  private int frameCount;
  /** number of identified projections of the chessboard or calibration object */
  private int boardsFound;
  /** set rational model coefficients */
  private boolean rationalModel;

  /** flags for processing the chessboard data */
  private int chessboardFlags = 0;

  /** flags for calibration routine */
  private int calibFlags = 0;

  /** termination criteria for subpixel-accuracy */
  private TermCriteria subPixCriteria = new TermCriteria(
      TermCriteria.MAX_ITER | TermCriteria.EPS, 40, 0.001);

  /** half of the search window size for subpixel-accuracy */
  private Size winSize = new Size(21.0, 21.0);
  /** dead region size for subpixel-accuracy */
  private Size zeroZone = new Size(-1.0, -1.0);

  /** number of corners at the chessboard */
  private Size boardSize;

  /** representation of corner coordinates in the world coordinate system */
  private ArrayList<Mat> objectPoints;

  /** representation of corner locations in the frame coordinate system */
  private ArrayList<Mat> imagePoints = new ArrayList<>();

  /** frames, in which the chessboard was detected */
  private ArrayList<Mat> images;

  /** internal camera calibration matrix */
  private Mat cameraMatrix = Mat.eye(3, 3, CvType.CV_64F);

  /**
   * deformation coefficients for the lens of the bundle of rays<br>
   * (coefficients for radial and tangential distortion: (k1, k2, p1, p2, k3, k4, k5, k6))
   */
  private Mat distCoeffs = Mat.zeros(8, 1, CvType.CV_64F);

  /** rotation vectors */
  private ArrayList<Mat> rvecs = new ArrayList<>();

  /** translation vectors */
  private ArrayList<Mat> tvecs = new ArrayList<>();

  /** last reprojection error */
  public double lastReprojError;

  /**
   * Filled only by calibrateCamera; zero before.
   */
  double fx, fy, cx, cy;
  double k1, k2, k3, k4, k5, k6;
  double p1, p2;

  //============================================================================================
  public CameraCalibrationUsingOpenCV()
  {
    this(new Size(9,6), true);
  } //  CameraCalibrationUsingOpenCV
  //============================================================================================
  public CameraCalibrationUsingOpenCV( Size boardSize, boolean rationalModel)
  {
    this.boardSize = boardSize;
    this.rationalModel = rationalModel;

    setCalibrationFlags();
  } //  CameraCalibrationUsingOpenCV
  //============================================================================================
  public void setCalibrationFlags()
  {
    chessboardFlags |= Calib3d.CALIB_CB_ADAPTIVE_THRESH;
    chessboardFlags |= Calib3d.CALIB_CB_FAST_CHECK;
    chessboardFlags |= Calib3d.CALIB_CB_NORMALIZE_IMAGE;
    chessboardFlags |= Calib3d.CALIB_CB_FILTER_QUADS;

	  //The tangential distortion coefficients (p1, p2) are set to zero and kept fixed. This is sensible when a good imaging quality is used
	  //and the remaining tangential deformations are barely relevant.
	  calibFlags |= Calib3d.CALIB_ZERO_TANGENT_DIST;
    
    //Use Rational Distortion Model
	  calibFlags |= Calib3d.CALIB_RATIONAL_MODEL;

	  calibFlags |= Calib3d.CALIB_SAME_FOCAL_LENGTH;

    // The rational model flag is always set, so eight coefficients exist; without rationalModel,
    // k4 to k6 are held fixed instead of removed.
    if( !rationalModel )
    {
      calibFlags |= Calib3d.CALIB_FIX_K4;
      calibFlags |= Calib3d.CALIB_FIX_K5;
      calibFlags |= Calib3d.CALIB_FIX_K6;
      System.out.println("set k4, k5 k6 fix");
    } // if( !rationalModel )

  } // setCalibrationFlags
  //============================================================================================
  public boolean findCorners( Mat gray, MatOfPoint2f corners,  File file )
  {
    boolean found = Calib3d.findChessboardCorners( gray, boardSize, corners, chessboardFlags );
    
    if( !found ) return false;

    // Cornersubpix for Realisation of subpixel-accurate position of the corners of a chessboard
    Imgproc.cornerSubPix( gray, corners, winSize, zeroZone, subPixCriteria );
        
    return true;

  } // findCorners
  //============================================================================================
  public MatOfPoint3f createObjectPoints()
  {
    MatOfPoint3f objectPoint = new MatOfPoint3f();
    double squareSize = 50.0;

    Point3[] points = new Point3[ (int)(boardSize.height*boardSize.width) ];
    // Points run row by row, left to right, in the same order as the detected corners. For 9x6 and
    // squareSize 50, index i = h*9 + w, and the last point is (400, 250, 0). The board is planar,
    // so Z is 0, and tvecs come out in the same units as squareSize.
    for ( int i=0, h = 0; h<boardSize.height; h++)
    {
      for (int w = 0; w<boardSize.width; w++, i++ )
        points[i] = new Point3( w*squareSize, h*squareSize, 0 );
    } // for h
    
    objectPoint.fromArray( points );
    
    return objectPoint;

  } // createObjectPoints
  //============================================================================================
  public void calibrateCamera()
  {
    // Needs at least one detected board, because images.get(0) supplies the image size; every
    // frame is assumed to share that size. The result is the RMS reprojection error in pixels.
    lastReprojError = Calib3d.calibrateCamera( 
   		 									objectPoints, imagePoints, images.get(0).size(), cameraMatrix, 
											distCoeffs, rvecs, tvecs,calibFlags );

    // checkRange is false if any value is NaN or infinite.
    boolean ok = Core.checkRange(cameraMatrix) && Core.checkRange(distCoeffs);
    
    System.out.println("isCalibrated = " + ok );    
    System.out.println("reprojection error = " +  lastReprojError );
    System.out.println("cameraMatrix (fx, fy, cx, cy) = \n" + cameraMatrix.dump() );
    System.out.println("distCoeffs (k1, k2, p1, p2, k3, k4, k5, k6) = \n" + distCoeffs.dump() );    
    
    // The matrix layout is [fx 0 cx; 0 fy cy; 0 0 1].
    fx = cameraMatrix.get(0,0)[0];
    fy = cameraMatrix.get(1,1)[0];
    cx = cameraMatrix.get(0,2)[0];
    cy = cameraMatrix.get(1,2)[0];
   
    // The order is k1, k2, p1, p2, k3, k4, k5, k6. Reading index 7 relies on CALIB_RATIONAL_MODEL
    // giving eight coefficients; p1 and p2 stay zero under CALIB_ZERO_TANGENT_DIST.
    k1 = distCoeffs.get(0,0)[0];
    k2 = distCoeffs.get(1,0)[0];
    p1 = distCoeffs.get(2,0)[0];
    p2 = distCoeffs.get(3,0)[0];
    k3 = distCoeffs.get(4,0)[0];
    k4 = distCoeffs.get(5,0)[0];
    k5 = distCoeffs.get(6,0)[0];
    k6 = distCoeffs.get(7,0)[0];
     
    
  } // calibrateCamera
  //============================================================================================
  public void detectChessboards( String imagesDir, String outputDir )
  {
    frameCount = 0;
    boardsFound = 0;
    
    images = new ArrayList<>();
    
    objectPoints = new ArrayList<>();
    imagePoints = new ArrayList<>();

    MatOfPoint2f corners;
    // One object-point Mat is built once and the same reference is added for every found board, so
    // changing it would change all entries.
    MatOfPoint3f objectPoint = createObjectPoints(); 
    
    File[] files = new File(imagesDir).listFiles();
    
    for( File file : files )
    {
      Mat image = Imgcodecs.imread( file.getPath(), Imgcodecs.IMREAD_COLOR );

      // if not an image => continue
      if( (image == null) || (image.channels() != 3) ) continue;

      // Counts readable images, not files.
      frameCount++;
      System.out.print("file name = " + file.getPath() +" ");

      // BGR to gray
      Mat gray = new Mat();
      Imgproc.cvtColor( image, gray, Imgproc.COLOR_BGR2GRAY );

      // A fresh MatOfPoint2f per frame is required, because imagePoints keeps the reference;
      // reusing one would overwrite earlier boards.
      corners = new MatOfPoint2f();
      boolean found = findCorners(gray, corners, file );      
      
      if( !found )
      {
        System.out.println("=> chessboard NOT found");
        continue;
      }

      System.out.println("=> chessboard found");
      
      // copy of image for coordinates of corners
      Mat colored = new Mat( image.size(), image.type() );

      // BGR to RGB
      Imgproc.cvtColor( image, colored, Imgproc.COLOR_BGR2RGB );

      // show the corners
      Calib3d.drawChessboardCorners( colored, boardSize, corners, true );

      Imgcodecs.imwrite( outputDir + "/cb_col_" + file.getName() , colored );

      // remember corners
      boardsFound++;
      
      objectPoints.add( objectPoint );      
      imagePoints.add( corners );      
      images.add( image );

    } // for file

    System.out.println("\nchessboard was identified in " + boardsFound + " of " +
                                   frameCount + " frames\n" );
  } // detectChessboards
  //============================================================================================
  public void undistortImages( String imagesDir, String outputDir )
  {
     // Uses the current parameters; before calibrateCamera they are identity and zero, so images
     // come out uncorrected. Outputs keep the input file name.
     for( File file : new File(imagesDir).listFiles() )
      {
       Mat image = Imgcodecs.imread( file.getPath(), Imgcodecs.IMREAD_COLOR );
       if( (image == null) || (image.channels() != 3) ) continue;
        
       Mat imageUndistorted = new Mat(image.size(),image.type());
       
       Calib3d.undistort(image, imageUndistorted, cameraMatrix, distCoeffs );

       Imgcodecs.imwrite( outputDir + "/" + file.getName() , imageUndistorted );

      } // for file

  } // undistortImages
  //============================================================================================
  public static void main(String args[])
  {
    // Arguments are the chessboard directory, the photo directory, the corner-image output and the
    // undistorted output; all four are required.
    CameraCalibrationUsingOpenCV camCal =
        new CameraCalibrationUsingOpenCV( new Size(9,6), true );

    System.out.println("--------------------------------------------------------------------------------");
    System.out.println("JUndistortion - Version 2023_04_06");
    System.out.println("Camera calibration tool based on OpenCV");
    System.out.println("http:\\www.drone-survey.example\n");

    System.out.println("For publications refer to:");
    System.out.println("[1] Mustermann, Erika: Warum sich der Dino furchtbar erschreckte - Lehrbuch");
    System.out.println("    zu Beleuchtung und Rendering mit Java, LWJGL, OpenGL, OpenCV und GLSL, ");
    System.out.println("    3. Auflage, ISBN: 978-3-9819362-9-2, Beispiel Verlag, 2021");
    System.out.println("[2] OpenCV, Version 2.4.13");
    System.out.println("--------------------------------------------------------------------------------\n");

    System.out.println("> detecting chessboard corners");
    camCal.detectChessboards( args[0], args[2] );
    
    System.out.println("> detecting camera parameters");
    camCal.calibrateCamera();
    
    System.out.println("> applying calibration parameters to frame sets");
    System.out.println("> correct chessboard images");
    camCal.undistortImages( args[0], args[3] );
    System.out.println("> correct photo set\n");
    // Same output directory as the chessboard pass, so a photo with the same name as a chessboard
    // image overwrites it.
    camCal.undistortImages( args[1], args[3] );

    System.out.println("process finished.");

  } // main
  //============================================================================================
} // class CameraCalibrationUsingOpenCV
