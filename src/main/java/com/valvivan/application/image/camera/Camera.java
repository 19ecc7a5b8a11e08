/*
 * Drives a capture device through pluggable drivers and shows its frames in a Swing panel, with
 * photo capture on demand. A device is chosen by a full name of the form "[driver] local name",
 * which getDriver parses to pick one of the drivers built by createDrivers. setUp binds that
 * driver and a frame processor, and cleanUp releases both. Drivers push frames into
 * handleNewImageFromDevice, and the frame processor, on the caller's thread or its own, corrects
 * and filters each frame for the canvas while tracking a smoothed FPS and a fade-in opacity. shoot
 * captures under the life-cycle mutex, either straight from a capturing driver or by temporarily
 * setting up or interrupting the device, and then corrects the photo; format lists are read once
 * per device and cached, and start, stop and shoot can be queued on one background thread.
 */
package com.valvivan.application.image.camera;

import com.valvivan.application.audio.AudioEngine;
import com.valvivan.application.audio.Sound;
import com.valvivan.application.audio.SoundTrack;
import com.valvivan.application.error.Assertion;
import com.valvivan.application.error.ErrorManager;
import com.valvivan.application.error.StandardError;
import com.valvivan.application.image.filter.AbstractFilter;
import com.valvivan.application.image.filter.AbstractHeadlessFilter;
import com.valvivan.application.image.filter.FilteringContext;
import com.valvivan.application.service.AbstractService;
import com.valvivan.application.translation.T;
import com.valvivan.application.util.Accessor;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.Listener;
import com.valvivan.application.util.MathUtils;
import com.valvivan.application.util.MiscUtils;
import com.valvivan.application.util.TextUtils;
import com.valvivan.application.util.draw.DropShadow;
import com.valvivan.application.window.component.ImagePanel;
import com.valvivan.application.window.component.TransparentPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.OverlayLayout;

/**
 * Ties the base service's life cycle to the active driver through setUp, cleanUp,
 * triggerActivation, triggerInterruption and waitForCompleteInterruption. The initialized and
 * active flags and getLifeCycleMutex come from the base class and are changed directly by the
 * shooting helpers below.
 */
public class Camera extends AbstractService{

   public static final int IDEAL_FPS=24;

   /**
    * Group 1 is the driver name, made of one or more characters other than ']', and group 2 is the
    * local device name after a single space; for "[Drv] Cam 1" they are "Drv" and "Cam 1". The
    * whole string must match, so a name without the bracketed prefix yields no groups.
    */
   private static final String DRIVER_AND_DEVICE_NAME_PATTERN="\\[([^\\]]+)\\] (.+)";
   /**
    * MessageFormat pattern that is the inverse of the pattern above: the driver name "Drv" and the
    * local name "Cam 1" give "[Drv] Cam 1".
    */
   private static final String DRIVER_AND_DEVICE_NAME_FORMAT="[{0}] {1}";

   /////MAIN
   public static void main(String[]args) throws Throwable{
      // An anonymous subclass whose createDrivers override is called by the instance initializer
      // during construction, so this camera gets two drivers instead of the single default one.
      Camera camera=new Camera(){
         public List<AbstractCameraDriver> createDrivers(){
            List<AbstractCameraDriver> result=new ArrayList<AbstractCameraDriver>();
            result.add(new NOCamDriver(this));
            result.add(new OpenIMAJDriver(this));
            return result;
         };
      };
      // No listener is passed, so enumeration errors are dropped. The last listed device is
      // chosen, which means an empty list makes get(-1) throw IndexOutOfBoundsException.
      List<String> deviceNames=camera.listAvailableDevices(null);
      camera.setDeviceFullName(deviceNames.get(deviceNames.size()-1));
      camera.start();
      camera.getVideoComponent().setPreferredSize(new Dimension(800,600));
      // The dialog blocks until it is closed, so the camera streams into the panel while it is
      // shown; stop then releases the device.
      JOptionPane.showMessageDialog(null,camera.getVideoComponent());
      camera.stop();
   }

   public static final Sound CAMERA_FOCUS_SOUND=Sound.load(Camera.class,"cameraFocus.wav");
   public static final Sound CAMERA_CLICK_SOUND=Sound.load(Camera.class,"cameraClick.wav");

   /**
    * Name of the system property that holds the device exclusion regular expression, i.e. the
    * fully qualified class name followed by ".deviceExclusionPattern".
    */
   protected static final String EXCLUDED_DEVICES_PATTERN_PROPERTY_KEY=Camera.class.getName()+".deviceExclusionPattern";

   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////

   private AbstractCameraDriver activeDriver;

   /**
    * Cache for getCorrectedVideoFormat. The id string describes the video format and filters that
    * produced the cached format, and the format is reused while a newly built id equals it.
    */
   private FrameFormat lastVideoFrameFormat;
   private String lastVideoFrameFormatId;
   /**
    * Same cache pair as above for getCorrectedPhotoFormat, keyed by the photo format, the photo
    * filters and the aspect-matching flag.
    */
   private FrameFormat lastPhotoFrameFormat;
   private String lastPhotoFrameFormatId;

   /**
    * Latest frame pushed by the driver, before any correction. The concurrent frame processor
    * reads it from its own thread and compares references to detect a new frame.
    */
   private BufferedImage lastImageFromDevice;

   /**
    * Raw frame last given to setCurrentImage, before correctVideo and the display filter.
    */
   private BufferedImage currentImage;
   /**
    * The image actually displayed by the canvas
    */
   private BufferedImage displayedImage;
   
   /**
    * Guards the joint update of currentImage, displayedImage and the canvas in setCurrentImage, so
    * frames coming from different threads are applied one whole frame at a time.
    */
   private Object currentlyDisplayedImageMutex=new Object();

   private TransparentPanel videoComponent;
   private ImagePanel canvas;
   private AbstractFilter displayFilter;

   /**
    * Format lists keyed by device full name and filled by getFormats; an entry is added on the
    * first query for a device and reused afterwards.
    */
   private Map<String,List<FrameFormat>> videoFormatsByDevice=new HashMap<String,List<FrameFormat>>();
   private Map<String,List<FrameFormat>> photoFormatsByDevice=new HashMap<String,List<FrameFormat>>();
   /**
    * While true, incoming frames no longer replace the displayed image, cleanUp leaves the last
    * image in place, and setVideoComponentOpacity ignores changes.
    */
   private boolean videoComponentImageFrozen=false;
   private JLabel fpsLabel;

   /**
    * Smoothed frame rate computed by updateFps. The value 0 means there is no measurement yet, and
    * the next measurement is then taken as is.
    */
   private float fps=0;
   private String fpsText="";
   private boolean fpsLabelEnabled=false;
   private boolean fpsUpdateEnabled=true;
   /**
    * Time in milliseconds of the previous updateFps call, used to measure the interval between
    * frames.
    */
   private long lastImageDisplayTime;

   /**
    * Number of frames shown since setUp, which resets it; frames that arrive while the image is
    * frozen are not counted.
    */
   private int frameCountSinceStarted=0;

   /**
    * Created in setUp according to isConcurrentFrameProcessing and set to null in cleanUp, so it
    * is null while the device is not set up.
    */
   private FrameProcessor frameProcessor;
   
   /**
    * Written by the executor thread and read by any thread through isAsynchronouslyExecuting,
    * hence volatile.
    */
   private volatile boolean asynchronouslyExecuting=false;
   
   /**
    * A single daemon worker, so asynchronous start, stop and shoot run one at a time in submission
    * order. Pending tasks do not keep the JVM alive. The worker outlives its tasks, so
    * submitAsynchronously has each task set asynchronouslyExecuting while it runs, before its future
    * is done.
    */
   private ExecutorService asynchronousExecutor=Executors.newSingleThreadExecutor(new ThreadFactory(){

      // The thread is named after the runtime class, so a subclass shows up under its own name.
      public Thread newThread(final Runnable r){
         Thread result=new Thread(r,MiscUtils.formatThreadName(Camera.this.getClass(),"asynchronousExecutor"));
         result.setDaemon(true);
         return result;
      }

   });

   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////PUBLIC FIELD ACCESSORS//////////////////////////
   //////////////////////////////////////////////////////////////////////////////

   private List<AbstractCameraDriver> drivers;

   private AudioEngine audioEngine=new AudioEngine();

   private boolean dropShadowBorderAddedToVideoFrame=true;

   private boolean videoImageSmoothnessImproved=false;
   private String deviceFullName="";

   /**
    * Applied to every frame by correctVideo, in list order through ImageUtils.filter; an empty
    * list means frames are only resized.
    */
   private List<AbstractFilter> videoInputCorrectionFilters=Collections.emptyList();

   /**
    * When null, getPhotoInputCorrectionFilters falls back to the video filters, while an empty
    * list means photos get no filter at all.
    */
   private List<AbstractFilter> photoSpecificInputCorrectionFilters=Collections.emptyList();

   private boolean photoAutoMatchingVideoAspectRatio=false;

   private boolean concurrentFrameProcessing=false;

   /**
    * Size that correctVideo scales each frame to, and the format that triggerActivation checks
    * against the device's video formats.
    */
   private FrameFormat videoFormat=new FrameFormat(320,240);

   /**
    * When non-null, getPhotoFormat returns it; set it to null to use the active driver's default
    * photo format instead.
    */
   private FrameFormat photoSpecificFormat=new FrameFormat(640,480);

   /**
    * Name of a java.lang.Thread priority constant, such as NORM_PRIORITY, resolved when a
    * ConcurrentFrameProcessor is built.
    */
   private String threadPriority="NORM_PRIORITY";

   private int freezeTimeoutMilliSeconds=30000;

   private long webcamAfterShootingPauseDurationMilliseconds=1000;
   private int webcamAutoWhiteBalanceStabilizationDurationMilliseconds=2000;

   private int brightnessCompensation=0;
   private int contrastCompensation=0;

   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////

   {
      // Runs during construction, after the field initializers above and before any subclass
      // constructor body, so an overriding createDrivers cannot rely on the subclass's own fields.
      drivers=createDrivers();
   }

   @Override
   protected String getServiceName(){
      return "Camera";
   }

   public int getBrightnessCompensation(){
      return brightnessCompensation;
   }

   /**
    * Each driver-related setter calls driverSettingsUpdated so that an active driver picks up the
    * new value; with no active driver the value is only stored, and setUp pushes it to the driver
    * later.
    */
   public void setBrightnessCompensation(int brightnessCompensation){
      this.brightnessCompensation=brightnessCompensation;
      driverSettingsUpdated();
   }

   /**
    * Does nothing while no device is set up, since activeDriver is only assigned between setUp and
    * cleanUp.
    */
   protected void driverSettingsUpdated(){
      if(activeDriver!=null)
         activeDriver.settingsUpdated();
   }

   public int getContrastCompensation(){
      return contrastCompensation;
   }

   public void setContrastCompensation(int contrastCompensation){
      this.contrastCompensation=contrastCompensation;
      driverSettingsUpdated();
   }

   public long getWebcamAfterShootingPauseDurationMilliseconds(){
      return webcamAfterShootingPauseDurationMilliseconds;
   }

   public void setWebcamAfterShootingPauseDurationMilliseconds(long webcamAfterShootingPauseDurationMilliseconds){
      this.webcamAfterShootingPauseDurationMilliseconds=webcamAfterShootingPauseDurationMilliseconds;
      driverSettingsUpdated();
   }

   public int getWebcamAutoWhiteBalanceStabilizationDurationMilliseconds(){
      return webcamAutoWhiteBalanceStabilizationDurationMilliseconds;
   }

   public void setWebcamAutoWhiteBalanceStabilizationDurationMilliseconds(int webcamAutoWhiteBalanceStabilizationDurationMilliseconds){
      this.webcamAutoWhiteBalanceStabilizationDurationMilliseconds=webcamAutoWhiteBalanceStabilizationDurationMilliseconds;
      driverSettingsUpdated();
   }

   public int getFreezeTimeoutMilliSeconds(){
      return freezeTimeoutMilliSeconds;
   }

   public void setFreezeTimeoutMilliSeconds(int freezeTimeoutMilliSeconds){
      this.freezeTimeoutMilliSeconds=freezeTimeoutMilliSeconds;
      driverSettingsUpdated();
   }

   public AudioEngine getAudioEngine(){
      return audioEngine;
   }

   public void setAudioEngine(AudioEngine audioEngine){
      this.audioEngine=audioEngine;
   }

   public boolean isDropShadowBorderAddedToVideoFrame(){
      return dropShadowBorderAddedToVideoFrame;
   }

   public void setDropShadowBorderAddedToVideoFrame(boolean dropShadowBorderAddedToVideoFrame){
      this.dropShadowBorderAddedToVideoFrame=dropShadowBorderAddedToVideoFrame;
   }

   public boolean isVideoImageSmoothnessImproved(){
      return videoImageSmoothnessImproved;
   }

   public void setVideoImageSmoothnessImproved(boolean videoImageSmoothnessImproved){
      this.videoImageSmoothnessImproved=videoImageSmoothnessImproved;
   }

   /**
    * The format of the device name is: [DRIVER_NAME] DEVICE_LOCAL_NAME
    */
   public String getDeviceFullName(){
      return deviceFullName;
   }

   /**
    * For a device that is already set up, this only notifies the active driver; getDriver chooses
    * the driver from this name at the next setUp.
    */
   public void setDeviceFullName(String deviceFullName){
      this.deviceFullName=deviceFullName;
      driverSettingsUpdated();
   }

   public List<AbstractFilter> getVideoInputCorrectionFilters(){
      return videoInputCorrectionFilters;
   }

   public void setVideoInputCorrectionFilters(List<AbstractFilter> videoInputCorrectionFilters){
      this.videoInputCorrectionFilters=videoInputCorrectionFilters;
   }

   public List<AbstractFilter> getPhotoSpecificInputCorrectionFilters(){
      return photoSpecificInputCorrectionFilters;
   }

   public void setPhotoSpecificInputCorrectionFilters(List<AbstractFilter> photoSpecificInputCorrectionFilters){
      this.photoSpecificInputCorrectionFilters=photoSpecificInputCorrectionFilters;
   }

   public boolean isPhotoAutoMatchingVideoAspectRatio(){
      return photoAutoMatchingVideoAspectRatio;
   }

   public void setPhotoAutoMatchingVideoAspectRatio(boolean photoAutoMatchingVideoAspectRatio){
      this.photoAutoMatchingVideoAspectRatio=photoAutoMatchingVideoAspectRatio;
   }

   public boolean isConcurrentFrameProcessing(){
      return concurrentFrameProcessing;
   }

   public void setConcurrentFrameProcessing(boolean concurrentFrameProcessing){
      this.concurrentFrameProcessing=concurrentFrameProcessing;
   }

   public FrameFormat getVideoFormat(){
      return videoFormat;
   }

   public void setVideoFormat(FrameFormat videoFormat){
      this.videoFormat=videoFormat;
      driverSettingsUpdated();
   }

   public FrameFormat getPhotoSpecificFormat(){
      return photoSpecificFormat;
   }

   public void setPhotoSpecificFormat(FrameFormat photoSpecificFormat){
      this.photoSpecificFormat=photoSpecificFormat;
      driverSettingsUpdated();
   }

   /**
    * Returns the specific photo format if set, otherwise the active driver's default photo format or, if there is no active driver, the video format
    */
   public FrameFormat getPhotoFormat(){
      // While photoSpecificFormat keeps its non-null 640x480 default, that format is returned; the
      // driver default is reached only after setPhotoSpecificFormat(null).
      if(getPhotoSpecificFormat()!=null)
         return getPhotoSpecificFormat();
      if(activeDriver!=null)
         return activeDriver.getDefaultPhotoFormat();
      return getVideoFormat();
   }

   public String getThreadPriority(){
      return threadPriority;
   }

   public void setThreadPriority(String threadPriority){
      this.threadPriority=threadPriority;
      driverSettingsUpdated();
   }

   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////

   public float getFps(){
      return fps;
   }

   public boolean isFpsUpdateEnabled(){
      return fpsUpdateEnabled;
   }

   public void setFpsUpdateEnabled(boolean fpsUpdateEnabled){
      // Disabling also makes updateFps clear fpsText, which hides the FPS label and blanks the FPS
      // overlay filter.
      this.fpsUpdateEnabled=fpsUpdateEnabled;
      fps=0; // Reset so that no stale value is reported
   }

   public boolean isFpsLabelEnabled(){
      return fpsLabelEnabled;
   }

   public void setFpsLabelEnabled(boolean fpsLabelEnabled){
      this.fpsLabelEnabled=fpsLabelEnabled;
   }

   /**
    * Descendants can override to provide their own canvas
    */
   protected ImagePanel createCanvas(){
      // paintImage draws DropShadow.FRAME over the full bounds taken from
      // super.getImageDestinationBounds, while the overridden getImageDestinationBounds returns
      // the inner area from DropShadow.getInnerArea for the frame itself. Both methods read the
      // flag at paint time, so toggling it takes effect on the next repaint.
      return new ImagePanel(){

         private static final long serialVersionUID=1L;

         protected void paintImage(Graphics g,java.awt.Image imageToPaint){
            if(isDropShadowBorderAddedToVideoFrame()){
               Rectangle dstBounds=super.getImageDestinationBounds(imageToPaint);
               g.drawImage(DropShadow.FRAME,dstBounds.x,dstBounds.y,dstBounds.width,dstBounds.height,null);
               super.paintImage(g,imageToPaint);
            }else
               super.paintImage(g,imageToPaint);
         };

         protected Rectangle getImageDestinationBounds(java.awt.Image imageToPaint){
            if(isDropShadowBorderAddedToVideoFrame()){
               Rectangle result=super.getImageDestinationBounds(imageToPaint);
               result=DropShadow.getInnerArea(result);
               return result;
            }else
               return super.getImageDestinationBounds(imageToPaint);
         };
      };
   }

   public void logInfo(String s){
      System.out.println(s);
   }

   public void logError(String s){
      System.err.println(s);
   }

   public int getFrameCountSinceStarted(){
      return frameCountSinceStarted;
   }

   /**
    * Returns a new filter on each call, and it reads fpsText when it runs, so the overlay shows
    * the rate at the moment each frame is filtered. The text is rendered at size 50 in green,
    * scaled to fit the image width and a quarter of its height, and drawn at the top-left corner;
    * with an empty text the image is left untouched.
    */
   public AbstractFilter getFpsDisplayFilter(){
      return new AbstractHeadlessFilter(){

         @Override
         public FilteringContext doExecute(FilteringContext context){
            if(Camera.this.fpsText.length()>0){
               Graphics2D g2d=context.getImage().createGraphics();
               String fpsText=Camera.this.fpsText;
               Image fpsTextImage=ImageUtils.getTextImage(fpsText,50,Color.GREEN);
               fpsTextImage=ImageUtils.scalePreservingRatio(fpsTextImage,context.getImage().getWidth(),context.getImage().getHeight()/4,false,false);
               g2d.drawImage(fpsTextImage,0,0,null);
               g2d.dispose();
            }
            return context;
         }
      };
   }

   /**
    * Keeps an exponential moving average in which each new measurement weighs 10%. With fps at 20
    * and 40 ms since the last frame, the instant rate is 1/(40/1000)=25 and the new fps is
    * 0.9*20+0.1*25=20.5, shown as "FPS=020" because DecimalFormat rounds half to even.
    */
   protected void updateFps(){
      if(!fpsUpdateEnabled){
         fps=0;
         fpsText="";
      }else{
         long currentTime=System.currentTimeMillis();
         long sinceLastImage=currentTime-lastImageDisplayTime;
         lastImageDisplayTime=currentTime;
         // Intervals below 1 ms count as 1 ms, which avoids a division by zero and caps the
         // instant rate at 1000.
         float instantFps=1f/(Math.max(1,sinceLastImage)/1000f);
         if(fps==0)
            fps=instantFps;
         else{
            float INSTANT_FPS_IMPACT_RATIO=0.1f;
            fps=(1-INSTANT_FPS_IMPACT_RATIO)*fps+INSTANT_FPS_IMPACT_RATIO*instantFps;
         }
         if(fps>=1000f){ // Cap abnormal values
            fps=1000f;
            fpsText="FPS>999";
         }else
            fpsText="FPS="+new DecimalFormat("000").format(fps);
      }
   }

   public BufferedImage getCurrentImage(){
      return currentImage;
   }

   /**
    * Stores the raw frame, then builds the displayed one by resizing and filtering it with
    * correctVideo and applying displayFilter on top. Everything happens under the mutex, so
    * currentImage, displayedImage and the canvas change together. A null image clears both fields
    * and skips the corrections, and before getVideoComponent has run only the fields are updated.
    */
   public void setCurrentImage(BufferedImage image){
      synchronized(currentlyDisplayedImageMutex){
         currentImage=image;
         if(image!=null){
            image=correctVideo(image);
            if(displayFilter!=null)
               image=displayFilter.execute(new FilteringContext().withImage(image)).getImage();
         }
         displayedImage=image;
         // The canvas, not the component, as getVideoComponent creates it after the component.
         if(canvas!=null){
            // The canvas scaling quality is compared with the option on every frame and changed
            // only when the two differ.
            if(isVideoImageSmoothnessImproved()!=canvas.isScalingQualitHigh())
               canvas.setScalingQualitHigh(isVideoImageSmoothnessImproved());
            canvas.setImage(displayedImage);

            // The label is touched only once the component is displayable. It is shown when an FPS
            // text exists and hidden when the text is empty, and validate lays the overlay out
            // again because the label size follows its text. When the label is hidden and the text
            // is still empty nothing is done, so there is no layout pass on each frame.
            if(fpsLabel.isDisplayable()){
               if(fpsLabelEnabled){
                  boolean fpsValueAvailable=fpsText.length()>0;
                  if(fpsLabel.isVisible()||fpsValueAvailable){
                     fpsLabel.setVisible(fpsValueAvailable);
                     fpsLabel.setText(fpsText);
                     videoComponent.validate();
                  }
               }else{
                  if(fpsLabel.isVisible()){
                     fpsLabel.setVisible(false);
                  }
               }
            }
         }
      }
   }

   public BufferedImage getDisplayedImage(){
      return displayedImage;
   }
   
   /**
    * Returns -1 when the component has not been created yet.
    */
   public float getVideoComponentOpacity(){
      if(videoComponent==null){
         return -1;
      }
      return videoComponent.getOpacity();
   }

   /**
    * Ignored while the image is frozen, so the fade-in steps and the resets to 0 in setUp and
    * cleanUp leave a frozen image as it is.
    */
   public void setVideoComponentOpacity(float opacity){
      if(videoComponent==null)
         return;
      if(videoComponentImageFrozen)
         return;
      videoComponent.setOpacity(opacity);
   }

   public boolean isVideoComponentImageFrozen(){
      return videoComponentImageFrozen;
   }

   public void setVideoComponentImageFrozen(boolean videoComponentImageFrozen){
      this.videoComponentImageFrozen=videoComponentImageFrozen;
   }

   @Override
   protected void handleInconsistentState(){
      super.handleInconsistentState();
   }

   /**
    * Returns the last image released from device without correction for it to be handled differently (like barcodes for exemple).
    */
   public BufferedImage getCurrentRawImage(){
      return lastImageFromDevice;
   }

   /**
    * Built on the first call and reused afterwards, and setCurrentImage only draws once it exists.
    * OverlayLayout stacks the FPS label and the canvas in the same area, and adding the label
    * first puts it on top in Swing's z-order.
    */
   public Component getVideoComponent(){
      if(videoComponent==null){
         videoComponent=new TransparentPanel();
         videoComponent.setLayout(new OverlayLayout(videoComponent));

         fpsLabel=new JLabel();
         videoComponent.add(fpsLabel);
         fpsLabel.setOpaque(true);
         fpsLabel.setBackground(Color.BLACK);
         fpsLabel.setForeground(Color.GREEN);
         fpsLabel.setBorder(BorderFactory.createLineBorder(Color.GREEN));

         canvas=createCanvas();
         videoComponent.add(canvas);
         canvas.setPreservingRatio(true);
         canvas.setDoubleBuffered(true);
      }
      return videoComponent;
   }

   public void setDisplayFilter(AbstractFilter filter){
      this.displayFilter=filter;
   }

   public AbstractFilter getDisplayFilter(){
      return displayFilter;
   }

   /**
    * Returns the format list of the selected device and asks the driver only on the first call for
    * that device. When the service is not set up, the device is set up just long enough to be
    * queried and then cleaned up, all under the life-cycle mutex so no start or stop can
    * interleave. When set up, the cache key is rebuilt from the active driver's name and the local
    * name.
    */
   protected List<FrameFormat> getFormats(Accessor<List<FrameFormat>> activeDriverFormatsAccessor,Map<String,List<FrameFormat>> formatCache){
      String deviceName=isSetup()?formatDeviceFullName(activeDriver,extractLocalDeviceName(getDeviceFullName())):getDeviceFullName();
      List<FrameFormat> result=formatCache.get(deviceName);
      if(result!=null)
         return result;
      result=new ArrayList<FrameFormat>();
      synchronized(getLifeCycleMutex()){
         if(isSetup())
            result.addAll(activeDriverFormatsAccessor.get());
         else{
            try{
               // A failing setUp returns an empty list that is not cached, so a later call queries
               // the device again.
               setUp();
            }catch(Exception e){
               // Format getters must not break the application, hence the empty list
               return Collections.emptyList();
            }
            try{
               result.addAll(activeDriverFormatsAccessor.get());
            }finally{
               try{
                  // A failing cleanUp is reported through handleInconsistentState and the formats
                  // already read are still returned; an exception thrown by the accessor still
                  // propagates once cleanUp has run.
                  cleanUp();
               }catch(Exception ignore){
                  handleInconsistentState();
               }
            }
         }
      }
      formatCache.put(deviceName,result);
      return result;
   }

   public List<FrameFormat> getVideoFormats(){
      Accessor<List<FrameFormat>> activeDriverFormatsAccessor=new Accessor<List<FrameFormat>>(){

         @Override
         public List<FrameFormat> get(){
            logInfo("Enumerating Video Formats");
            // Runs only inside getFormats, while the device is set up and not capturing, which is
            // the state the driver method's name requires.
            return activeDriver.getVideoFormatsWhileCameraInitializedAndNotActive();
         }

      };
      return getFormats(activeDriverFormatsAccessor,videoFormatsByDevice);
   }

   public List<FrameFormat> getPhotoFormats(){
      Accessor<List<FrameFormat>> activeDriverFormatsAccessor=new Accessor<List<FrameFormat>>(){

         @Override
         public List<FrameFormat> get(){
            logInfo("Enumerating Photo Formats");
            return activeDriver.getPhotoFormatsWhileCameraInitializedAndNotActive();
         }

      };
      return getFormats(activeDriverFormatsAccessor,photoFormatsByDevice);
   }

   /**
    * Enumerates the devices of all drivers, temporarily interrupting the camera if it is active
    */
   public List<String> listAvailableDevices(final Listener<Throwable> errorListener){
      logInfo("Enumerating camera devices");
      final List<String> result=new ArrayList<String>();
      synchronized(getLifeCycleMutex()){
         withTemporaryInterruptionIfActive(new Runnable(){

            public void run(){
               String excludedDevicePattern=System.getProperty(EXCLUDED_DEVICES_PATTERN_PROPERTY_KEY);

               for(AbstractCameraDriver driver:drivers){
                  logInfo("Enumerating  '"+driver.getName()+"' driver devices");
                  try{
                     for(String deviceLocalName:driver.listDeviceLocalNamesWhileCameraNotInitialized()){
                        String deviceFullName=formatDeviceFullName(driver,deviceLocalName);
                        if(excludedDevicePattern!=null&&deviceFullName.matches(excludedDevicePattern))
                           continue;
                        result.add(deviceFullName);
                     }
                  }catch(Throwable t){
                     if(errorListener!=null)
                        errorListener.handle(ErrorManager.getToRethrow(MessageFormat.format(T.t("{0} device list enumeration failure"),driver.getName()),t));
                     // Go on with the other drivers
                  }
               }
            }
         });
      }//synchronized
      return result;
   }
   
   public boolean isAsynchronouslyExecuting(){
      return asynchronouslyExecuting;
   }
   
   /**
    * All three asynchronous methods share one worker thread, so tasks run in submission order; for
    * example, a start queued before a shoot finishes first.
    */
   public Future<?> startAsynchronously(){
      Runnable task=new Runnable(){

         @Override
         public void run(){
            start();
         }
      };
      return submitAsynchronously(Executors.callable(task));
   }

   public Future<?> stopAsynchronously(){
      Runnable task=new Runnable(){

         @Override
         public void run(){
            stop();
         }
      };
      return submitAsynchronously(Executors.callable(task));
   }

   public Future<BufferedImage> shootAsynchronously(){
      Callable<BufferedImage> task=new Callable<BufferedImage>(){

         @Override
         public BufferedImage call() throws Exception{
            return shoot();
         }
      };
      return submitAsynchronously(task);
   }

   /**
    * Submits the task so that asynchronouslyExecuting is set while it runs.
    */
   private <R> Future<R> submitAsynchronously(final Callable<R> task){
      // The wrapper sets the flag on the worker thread only while the task runs and clears it in
      // finally, even when the task throws, so isAsynchronouslyExecuting already reads false when
      // the future reports completion.
      return asynchronousExecutor.submit(new Callable<R>(){

         @Override
         public R call() throws Exception{
            asynchronouslyExecuting=true;
            try{
               return task.call();
            }finally{
               asynchronouslyExecuting=false;
            }
         }
      });
   }
   
   /**
    * Takes one photo under the life-cycle mutex. If the device is capturing and its driver
    * supports it, the photo is taken without stopping the stream; otherwise the device is set up
    * or interrupted as needed, shot, and put back into its earlier state. In both cases
    * correctPhoto resizes and filters the result, and a photo format missing from the device's
    * list throws a StandardError.
    */
   public BufferedImage shoot(){
      synchronized(getLifeCycleMutex()){
         logInfo("Capturing camera single image");
         boolean wasInitialized=initialized;
         boolean wasActive=isActive();
         BufferedImage result;
         if(wasActive&&activeDriver.canShootWhileCameraActive()){
            // The format check runs before the focus sound, so an unsupported format throws before
            // any sound or capture.
            checkFormat(getPhotoFormat(),getPhotoFormats());
            audioEngine.play(SoundTrack.DEFAULT,CAMERA_FOCUS_SOUND,true);
            result=activeDriver.doShootWhileCameraActive();
         }else{
            setupShootingWhileCameraInitializedAndNotActive(wasInitialized,wasActive);
            try{
               // Checked after setup so that the photo formats can be read from the set-up device,
               // and inside the try so that a format error restores the previous state too.
               checkFormat(getPhotoFormat(),getPhotoFormats());
               audioEngine.play(SoundTrack.DEFAULT,CAMERA_FOCUS_SOUND,false);

               result=activeDriver.doShootWhileCameraInitializedAndNotActive();

               cleanupShootingWhileCameraInitializedAndNotActive(wasInitialized,wasActive);
            }catch(Exception e){
               // Any failure, including one from the first cleanup, leads to one more cleanup
               // attempt whose own errors are ignored, and the cause is then rethrown through
               // ErrorManager.
               try{
                  cleanupShootingWhileCameraInitializedAndNotActive(wasInitialized,wasActive);
               }catch(Exception e1){}
               throw ErrorManager.getToRethrow("Shooting error",e);
            }
         }

         result=correctPhoto(result);
         return result;
      }//synchronized
   }

   /**
    * Relies on List.contains and therefore on FrameFormat equality; for example, 800x600 is
    * rejected when the device lists only 640x480.
    */
   protected void checkFormat(FrameFormat format,List<FrameFormat> formats){
      if(!formats.contains(format))
         throw new StandardError("Format not supported: "+format+".\nRestart the software if there was a hardware modification.");
   }

   /**
    * Prepares the internal states for shooting under the conditions provided. If accepted as valid by the caller, the cleanup should be called.
    * 
    * @param wasInitialized
    * @param wasActive
    */
   protected void setupShootingWhileCameraInitializedAndNotActive(final boolean wasInitialized,final boolean wasActive){
      // Changes the state directly through the initialized and active flags instead of start and
      // stop, so the matching cleanup can restore exactly the flags passed here. On any failure it
      // tries to stop capture and clean up, ignoring their errors, reports the inconsistent state
      // and throws a StandardError that wraps the cause.
      Assertion.check(new Assertion.Predicate(){

         protected boolean isTrue(){
            return !wasActive||wasInitialized; // being active without being initialized would be a bug
         };
      });
      try{
         if(!wasInitialized){
            setUp();
            initialized=true;
         }
         if(wasActive){
            triggerInterruption();
            waitForCompleteInterruption();
            active=false;
         }
         return;//Everything fine
      }catch(Exception e){
         //Cleaning up
         try{
            triggerInterruption();
            waitForCompleteInterruption();
            active=false;
         }catch(Exception e1){}
         try{
            cleanUp();
            initialized=false;
         }catch(Exception e1){}
         handleInconsistentState();

         throw new StandardError(getServiceName()+" shooting initialization error: "+e.toString(),e);
      }}

   /**
    * Handles state update and resource release after shooting
    * 
    * @param wasInitialized
    * @param wasActive
    */
   protected void cleanupShootingWhileCameraInitializedAndNotActive(boolean wasInitialized,boolean wasActive){
      // Reverses the setup: it cleans up a device that was set up only for the shot and restarts
      // capture if it was running, setting active back directly because triggerActivation only
      // starts the driver. The assertion in the setup rules out both branches running, since
      // active implies initialized. Failures are handled as in the setup.
      try{
         if(!wasInitialized){
            cleanUp();
            initialized=false;
         }
         if(wasActive){
            triggerActivation();

            //RESET state to before trigger activation
            active=true;
         }
         return; //Everything went fine
      }catch(Exception e){
         //Cleaning up
         try{
            triggerInterruption();
            waitForCompleteInterruption();
            active=false;
         }catch(Exception e1){}
         try{
            cleanUp();
            initialized=false;
         }catch(Exception e1){}
         handleInconsistentState();

         throw new StandardError(getServiceName()+" shooting finalization error: "+e.toString(),e);
      }}

   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////

   public BufferedImage correctVideo(BufferedImage bufferedImage){
      // Scales the frame to the video format with fast scaling when its size differs, for example
      // 640x480 down to 320x240, then runs the video correction filters in order. The filters may
      // change the size again, and getCorrectedVideoFormat measures that result.
      FrameFormat videoFormat=getVideoFormat();
      if(bufferedImage.getWidth()!=videoFormat.getWidth()||bufferedImage.getHeight()!=videoFormat.getHeight())
         bufferedImage=ImageUtils.getBufferedImage(bufferedImage.getScaledInstance(videoFormat.getWidth(),videoFormat.getHeight(),BufferedImage.SCALE_FAST));
      return ImageUtils.filter(new FilteringContext().withImage(bufferedImage),getVideoInputCorrectionFilters()).getImage();
   }

   /**
    * Resizes the photo to the photo format, applies the photo correction filters and, if enabled, matches the video aspect ratio
    * 
    * @param bufferedImage
    */
   public BufferedImage correctPhoto(BufferedImage bufferedImage){
      FrameFormat photoFormat=getPhotoFormat();
      if(bufferedImage.getWidth()!=photoFormat.getWidth()||bufferedImage.getHeight()!=photoFormat.getHeight())
         bufferedImage=ImageUtils.getBufferedImage(bufferedImage.getScaledInstance(photoFormat.getWidth(),photoFormat.getHeight(),BufferedImage.SCALE_SMOOTH));
      BufferedImage result=ImageUtils.filter(new FilteringContext().withImage(bufferedImage),getPhotoInputCorrectionFilters()).getImage();
      if(isPhotoAutoMatchingVideoAspectRatio()){
         FrameFormat videoFormat=getCorrectedVideoFormat();
         double videoFrameRatio=(double)videoFormat.getWidth()/videoFormat.getHeight();
         double currentResultRatio=(double)result.getWidth()/result.getHeight();
         // The ratios are compared exactly, and only the height changes, so the photo is stretched
         // or squeezed vertically. For a 640x360 photo and a corrected video format of 320x240,
         // the ratio 1.333 gives a height of round(640/1.333)=480.
         if(videoFrameRatio!=currentResultRatio){
            int newResultHeight=MathUtils.round(result.getWidth()/videoFrameRatio);

            result=ImageUtils.getBufferedImage(result.getScaledInstance(result.getWidth(),newResultHeight,BufferedImage.SCALE_SMOOTH));
         }
      }
      return result;
   }

   /**
    * Null specific filters fall back to the video filters, but an empty list does not;
    * withoutInputCorrection relies on that difference.
    */
   public List<AbstractFilter> getPhotoInputCorrectionFilters(){
      if(getPhotoSpecificInputCorrectionFilters()!=null)
         return getPhotoSpecificInputCorrectionFilters();
      return getVideoInputCorrectionFilters();
   }

   /**
    * Called by the driver for each frame. The frame is stored before the processor is told, so the
    * concurrent processor finds it when woken, and the synchronous processor draws it on the
    * calling thread.
    */
   public void handleNewImageFromDevice(BufferedImage newImage){
      lastImageFromDevice=newImage;

      frameProcessor.handleNewImageFromDevice();
   }

   protected void triggerActivation() throws Exception{
      // The check runs before capture starts, so an unsupported video format throws without
      // starting the driver.
      checkFormat(getVideoFormat(),getVideoFormats());
      activeDriver.startCapture();
   }

   @Override
   protected void triggerInterruption() throws Exception{
      activeDriver.stopCapture();
   }

   @Override
   protected void waitForCompleteInterruption(){
      activeDriver.doWaitForCompleteInterruption();
   }

   @Override
   protected void setUp() throws Exception{
      logInfo("Connecting to camera device '"+getDeviceFullName()+"'");
      activeDriver=getDriver();
      activeDriver.settingsUpdated();

      activeDriver.doSetUp();

      frameCountSinceStarted=0;
      setVideoComponentOpacity(0);

      if(isConcurrentFrameProcessing())
         frameProcessor=new ConcurrentFrameProcessor();
      else
         frameProcessor=new SynchronousFrameProcessor();
      frameProcessor.begin();

   }

   @Override
   protected void cleanUp() throws Exception{
      logInfo("Disonnecting from camera device '"+getDeviceFullName()+"'");

      // The frame processor is stopped first so that no frame is drawn while the driver is
      // released; the displayed image is then cleared unless it is frozen, and the references
      // created by setUp are dropped.
      frameProcessor.end();

      if(!videoComponentImageFrozen)
         setCurrentImage(null);
      setVideoComponentOpacity(0);

      activeDriver.doCleanUp();
      activeDriver=null;
      lastImageFromDevice=null;
      frameProcessor=null;
   }

   @Override
   public void handleRunErrorAndStop(Throwable t){
      super.handleRunErrorAndStop(t); //Nothing to do in addition of super behavior
   }

   /**
    * Runs the code with empty video and photo filters and no aspect matching, and restores the
    * previous values in finally even when it throws. The empty photo list keeps
    * getPhotoInputCorrectionFilters from falling back to the video filters.
    */
   public void withoutInputCorrection(Runnable runnable){
      List<AbstractFilter> photoCorrectionFiltersToRestore=getPhotoSpecificInputCorrectionFilters();
      List<AbstractFilter> videoCorrectionFiltersToRestore=getVideoInputCorrectionFilters();
      boolean autoMatchPhotoToVideoFormatRatioToRestore=isPhotoAutoMatchingVideoAspectRatio();
      setPhotoSpecificInputCorrectionFilters(Collections.<AbstractFilter>emptyList());
      setVideoInputCorrectionFilters(Collections.<AbstractFilter>emptyList());
      setPhotoAutoMatchingVideoAspectRatio(false);
      try{
         runnable.run();
      }finally{
         setPhotoSpecificInputCorrectionFilters(photoCorrectionFiltersToRestore);
         setVideoInputCorrectionFilters(videoCorrectionFiltersToRestore);
         setPhotoAutoMatchingVideoAspectRatio(autoMatchPhotoToVideoFormatRatioToRestore);
      }
   }

   /**
    * Runs the given code with a temporary video format, then restores the previous one
    * 
    * @param width
    * @param height
    * @param runnable
    */
   public void withThisTemporaryVideoFormat(int width,int height,Runnable runnable){
      FrameFormat videoFormatToRestore=getVideoFormat();
      // setVideoFormat notifies the active driver both when switching to the temporary format and
      // when restoring the previous one.
      setVideoFormat(new FrameFormat(width,height));
      try{
         runnable.run();
      }finally{
         setVideoFormat(videoFormatToRestore);
      }
   }

   /**
    * returns the post-correction format of the video frame format.
    */
   public FrameFormat getCorrectedVideoFormat(){
      // Measures the corrected size by running correctVideo on a blank image of the video format.
      // The id joins the format and the filters' string forms, so the cache only notices changes
      // that alter that string.
      String videoFrameFormatId=getVideoFormat()+"\n"+"corrected by:\n"+TextUtils.stringJoin(getVideoInputCorrectionFilters(),"; ");
      if(videoFrameFormatId.equals(lastVideoFrameFormatId))
         return lastVideoFrameFormat;
      BufferedImage sample=new BufferedImage(getVideoFormat().getWidth(),getVideoFormat().getHeight(),ImageUtils.getAdaptedBufferedImageType());
      BufferedImage sampleCorrected=correctVideo(sample);
      FrameFormat result=new FrameFormat(sampleCorrected.getWidth(),sampleCorrected.getHeight());
      lastVideoFrameFormat=result;
      lastVideoFrameFormatId=videoFrameFormatId;
      return result;
   }

   /**
    * returns the post-correction format of the photo frame format.
    */
   public FrameFormat getCorrectedPhotoFormat(){
      // Works like getCorrectedVideoFormat for photos, with the auto-match flag added to the id
      // because it changes the output size. Each cache miss runs correctPhoto on a blank image,
      // which may in turn compute the corrected video format.
      String photoFrameSizeId=getPhotoFormat()+"\n"+"corrected by:\n"+TextUtils.stringJoin(getPhotoInputCorrectionFilters(),"; ")+"\nautoMatchVideoFormatRatio:"+isPhotoAutoMatchingVideoAspectRatio();
      if(photoFrameSizeId.equals(lastPhotoFrameFormatId))
         return lastPhotoFrameFormat;
      BufferedImage sample=new BufferedImage(getPhotoFormat().getWidth(),getPhotoFormat().getHeight(),ImageUtils.getAdaptedBufferedImageType());
      BufferedImage sampleCorrected=correctPhoto(sample);
      FrameFormat result=new FrameFormat(sampleCorrected.getWidth(),sampleCorrected.getHeight());
      lastPhotoFrameFormat=result;
      lastPhotoFrameFormatId=photoFrameSizeId;
      return result;
   }

   public void scheduleFadeInEffect(){
      // Setting the opacity to 0 lets the frame processor raise it again in steps of 0.34 on the
      // following frames; nothing happens while the image is frozen.
      setVideoComponentOpacity(0);
   }

   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////

   public List<AbstractCameraDriver> createDrivers(){
      List<AbstractCameraDriver> result=new ArrayList<AbstractCameraDriver>();
      result.add(new NOCamDriver(this));
      return result;
   }

   /**
    * Returns the driver name part of the device full name
    */
   public String getDriverName(){
      return extractDriverName(getDeviceFullName());
   }

   public String getLocalDeviceName(){
      return extractLocalDeviceName(getDeviceFullName());
   }

   public List<AbstractCameraDriver> getDrivers(){
      return drivers;
   }

   /**
    * Distinguishes three failures: no device chosen (an empty name), a name not in "[driver]
    * local" form, and a driver name that matches no driver by exact name.
    */
   public AbstractCameraDriver getDriver(){
      if("".equals(getDeviceFullName()))
         throw new StandardError("Camera device not selected!");
      String driverName=getDriverName();
      if(driverName==null)
         throw new StandardError("Invalid camera device name: '"+getDeviceFullName()+"'");
      for(AbstractCameraDriver driver:drivers)
         if(driver.getName().equals(driverName))
            return driver;
      throw new StandardError("Invalid camera driver name: '"+driverName+"'");
   }

   /**
    * Returns the first driver that is an instance of the class, subclasses included, or null when
    * none is.
    */
   public <D extends AbstractCameraDriver> D findDriver(Class<D> driverClass){
      for(AbstractCameraDriver driver:drivers)
         if(driverClass.isInstance(driver))
            return driverClass.cast(driver);
      return null;
   }

   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////

   public static String extractDriverName(String deviceFullName){
      Matcher matcher=Pattern.compile(DRIVER_AND_DEVICE_NAME_PATTERN).matcher(deviceFullName);
      if(matcher.matches()){
         String result=matcher.group(1);
         if(result.length()>0)
            return result;
      }
      return null;
   }

   public static String formatDeviceFullName(AbstractCameraDriver driver,String deviceLocalName){
      return MessageFormat.format(DRIVER_AND_DEVICE_NAME_FORMAT,driver.getName(),deviceLocalName);
   }

   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////

   protected static String extractLocalDeviceName(String deviceFullName){
      Matcher matcher=Pattern.compile(DRIVER_AND_DEVICE_NAME_PATTERN).matcher(deviceFullName);
      if(!matcher.matches())
         return "";
      return matcher.group(2);
   }

   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////////////

   protected interface FrameProcessor{

      void begin();

      void handleNewImageFromDevice();

      void end();
   }

   /**
    * Does all display work on the thread that delivers the frame, so the driver's call blocks
    * until the frame is drawn.
    */
   protected class SynchronousFrameProcessor implements FrameProcessor{

      public void begin(){}

      public void end(){}

      public void handleNewImageFromDevice(){
         BufferedImage imageFromDevice=lastImageFromDevice;
         if(imageFromDevice==null)
            return;
         displayNewImageFromDevice(imageFromDevice);
      }

      /**
       * Shared with the concurrent processor. FPS is measured even while the image is frozen, but
       * then the image and the frame count stay as they are. Opacity rises by 0.34 per frame,
       * through 0, 0.34, 0.68 and then min(1, 1.02)=1, so a fade-in takes three frames.
       */
      private void displayNewImageFromDevice(BufferedImage imageFromDevice){
         updateFps();
         if(!videoComponentImageFrozen){
            setCurrentImage(imageFromDevice);
            frameCountSinceStarted++;
         }
         if(getVideoComponentOpacity()<1f)
            setVideoComponentOpacity(Math.min(1f,getVideoComponentOpacity()+0.34f));
      }

   }

   /**
    * Draws frames on its own daemon thread, so the driver only stores the frame and signals.
    * Frames arriving faster than they are drawn are skipped, since only the latest
    * lastImageFromDevice is read.
    */
   protected class ConcurrentFrameProcessor extends Thread implements FrameProcessor{

      private BufferedImage lastDisplayedImage;
      private Object newImageFromDeviceMonitor=new Object();
      private SynchronousFrameProcessor imageDisplayUtil=new SynchronousFrameProcessor();

      public ConcurrentFrameProcessor(){
         super(MiscUtils.formatThreadName(Camera.this.getClass(),"Frame Processor"));
         setDaemon(true);
         // Passes the priority name, such as NORM_PRIORITY, with Thread.class to
         // MiscUtils.getFieldValue and uses the Integer result as this thread's priority.
         setPriority((Integer)MiscUtils.getFieldValue(Thread.class,Camera.this.getThreadPriority(),null));
      }

      public void handleNewImageFromDevice(){
         notifyNewImageFromDevice();
      }

      public void begin(){
         start();
      }

      /**
       * Interrupts repeatedly until the thread has exited, which also covers an interrupt that
       * lands while it is drawing rather than waiting; returns at once if the thread was never
       * started.
       */
      public void end(){
         while(isAlive()){
            interrupt(); //To go out of waitForNewImageFromDevice
            MiscUtils.relieveCPU(); //Let the thread react before testing isAlive again
         }
      }

      /**
       * A frame is drawn only when lastImageFromDevice refers to a different object than the last
       * one drawn, so the same frame is never drawn twice; otherwise the thread waits for a
       * notify. The loop ends once the interrupt flag is set.
       */
      public void run(){
         while(!isInterrupted()){
            BufferedImage imageFromDevice=lastImageFromDevice;
            if(imageFromDevice==null)
               waitForNewImageFromDevice();
            else if(imageFromDevice==lastDisplayedImage)
               waitForNewImageFromDevice();
            else{
               lastDisplayedImage=imageFromDevice;
               imageDisplayUtil.displayNewImageFromDevice(imageFromDevice);
            }
         }
      }

      public void waitForNewImageFromDevice(){
         synchronized(newImageFromDeviceMonitor){
            try{
               newImageFromDeviceMonitor.wait();
            }catch(InterruptedException ignore){
               // wait clears the interrupt status when it throws, so the status is set again for
               // the loop test in run to see.
               interrupt();
            }
         }
      }

      public void notifyNewImageFromDevice(){
         synchronized(newImageFromDeviceMonitor){
            // Wakes the processor thread if it is waiting; if it is busy drawing, the loop reads
            // lastImageFromDevice again afterwards and finds the newer frame.
            newImageFromDeviceMonitor.notify();
         }
      }
   }

}
