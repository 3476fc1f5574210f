/*
 * Starts the Spring Boot service that hosts the device REST controllers and then, depending on a
 * flag, either a tray-icon front end or a watchdog that ends the process after a long pause. main
 * parses a few command-line options into static fields, starts or restarts the context under
 * syncRestart, and then spawns the tray or watchdog thread. After the context starts, the setup
 * runner hands the JavaPOS config file path to the device controller.
 */
package net.pelnono.pos.peripherals;

import java.util.Date;

import net.pelnono.pos.peripherals.rest.CashChangerController;
import net.pelnono.pos.peripherals.rest.PosDevicesController;
import net.pelnono.pos.peripherals.rest.RKSVController;
import net.pelnono.pos.peripherals.rest.SignatureDeviceController;
import net.pelnono.pos.peripherals.rest.TSEController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@Import({ RestHelper.class, PosDevicesController.class, SignatureDeviceController.class, TSEController.class, RKSVController.class })
public class PosPeripheralsApplication extends SpringBootServletInitializer {

	private static final String PARAMETER_TRAY_ICON_MODE = "--trayIconMode";
	private static final String PARAMETER_PORT = "--port=";
	private static final String PARAMETER_REMOTE_PORT = "--remoteport=";
	private static final String FILEPLACEHOLDER = "--file=";

	protected static final Logger LOGGER = LoggerFactory.getLogger(PosPeripheralsApplication.class);

	private static ConfigurableApplicationContext context;
	// Guards context creation in main and the exit thread in restart, so the exit cannot proceed
	// while main still holds the lock.
	private static Object syncRestart = new Object();

	@Autowired
	PosDevicesController posDevicesController;

	static SignatureDeviceController signatureDevice;

	@Autowired
	TSEController tseController;

	@Autowired
	RKSVController rksvController;

	static GitInformation gitInformation;

	@Autowired
	CashChangerController cashChangerController;

	private static OSTrayIcon osTrayIcon = null;

	private static SpringApplicationBuilder builder;

	private static String configFile = "./jpos.xml";

	private static boolean trayIconMode;

	private static boolean hideDrawerStateDefault;

	private static int port = 9200;

	// Spring sets no static fields, so the beans and settings reach them through this method.
	@Autowired
	void setStatics(SignatureDeviceController pSignatureDevice, GitInformation pGitInformation,
			@Value("${trayIntegration:false}") boolean pTrayIconMode,
			@Value("${hideDrawerStateDefault:true}") boolean pHideDrawerStateDefault, @Value("${server.port}") int pPort) {
		signatureDevice = pSignatureDevice;
		gitInformation = pGitInformation;
		trayIconMode = pTrayIconMode;
		hideDrawerStateDefault = pHideDrawerStateDefault;
		port = pPort;
	}

	private static int remotePort = 9200;

	public static void main(String[] args) {

		// Later arguments override earlier ones. "--trayIconMode" alone turns tray mode on, while
		// any other text starting with it, such as "--trayIconMode=false", turns it off. A
		// non-numeric --port= or --remoteport= value throws NumberFormatException before the
		// context starts.
		for (String arg : args) {
			LOGGER.debug("checking argument {}", arg);
			if (arg.startsWith(FILEPLACEHOLDER))
				configFile = arg.substring(FILEPLACEHOLDER.length());
			if (arg.startsWith(PARAMETER_TRAY_ICON_MODE)) {
				trayIconMode = arg.equals(PARAMETER_TRAY_ICON_MODE);
				// the argument's other name is the trayIntegration property
				System.setProperty("trayIntegration", Boolean.toString(trayIconMode));
			}
			if (arg.startsWith(PARAMETER_PORT))
				port = Integer.parseInt(arg.substring(PARAMETER_PORT.length()));
			if (arg.startsWith(PARAMETER_REMOTE_PORT))
				remotePort = Integer.parseInt(arg.substring(PARAMETER_REMOTE_PORT.length()));
		}

		synchronized (syncRestart) {
			try {
				// A first call builds and runs the context, headless unless tray mode is on,
				// because the AWT tray needs a non-headless environment; a later call with a live
				// context goes to restart instead.
				if (context == null) {
					if (builder == null) {
						builder = new SpringApplicationBuilder(PosPeripheralsApplication.class);
						builder.headless(!trayIconMode);
					}
					context = builder.run(args);
				} else {
					restart();
				}
			} catch (Exception e) {
				LOGGER.error("exception in main()", e);
			}
		}

		if (trayIconMode) {
			if (osTrayIcon == null) {
				// OSTrayIcon's constructor never returns while polling, so it runs on this
				// non-daemon thread, which also keeps the JVM alive.
				Thread thread = new Thread(() -> {
					try {
						Thread.currentThread().setName("TrayIcon");
						LOGGER.info("start TrayIcon");
						int cnt = 0;
						// Waits at most five seconds for gitInformation; if it stays null, the
						// tray still starts and its about box leaves out build details.
						while (gitInformation == null && cnt++ < 5) {
							LOGGER.info("start TrayIcon - wait for gitInformation");
							Thread.sleep(1000L);
						}
						osTrayIcon = new OSTrayIcon(gitInformation, remotePort, hideDrawerStateDefault);

					} catch (Exception e1) {
						LOGGER.error("TrayIcon start failed", e1);
					}

				});
				thread.setDaemon(false);
				thread.start();
			}

		} else {
			// exits the process after a long pause (e.g. system sleep) so the service gets restarted
			Thread thread = new Thread(() -> {
				try {
					Thread.currentThread().setName("checkSleep");
					LOGGER.info("start checkSleep");
					Date lastAction = new Date();
					while (true) {
						lastAction = new Date();
						Thread.sleep(1000L);
						Date now = new Date();
						// Each pass should take about 1000 ms; a result above 2000 ms, such as
						// 30000 after the machine resumes from sleep, exits with status 1.
						long pausedForMsecs = now.getTime() - lastAction.getTime();
						if (pausedForMsecs > 2000L) {
							LOGGER.info("checkSleep detected long pause of {}msec -> restarting the service now", pausedForMsecs);
							System.exit(1);

						}

					}

				} catch (Exception e1) {
					LOGGER.error("checkSleep start failed", e1);
					return;
				}

			});
			thread.setDaemon(false);
			thread.start();

		}

	}

	@Bean
	public CommandLineRunner setup() {
		// Runs once after the context has started, and does nothing in tray mode, since no
		// peripherals are set up in that process.
		return args -> {
			try {
				if (!trayIconMode) {
					LOGGER.debug("setup()");

					setupJavaPOS(args);

					if (signatureDevice == null)
						LOGGER.info("Problem instantiation signatureDevcie!");
					if (tseController == null)
						LOGGER.info("Problem instantiation TSE!");
					if (rksvController == null)
						LOGGER.info("Problem instantiation RKSV!");
				}
			} catch (Exception e) {
				LOGGER.error("exception during setup()", e);
			}
		};
	}

	protected void setupJavaPOS(String[] args) {
		LOGGER.debug("setupJavaPOS(..)");

		if (trayIconMode == true) {
			LOGGER.info("TrayIcon mode - no peripherals startet");
			return;
		}

		// Waits up to sixty one-second polls for the controller; an interrupted sleep is ignored,
		// and the loop keeps counting.
		for (int loopCnt = 0; posDevicesController == null && loopCnt < 60; loopCnt++) {
			LOGGER.info("wait for posDevicesController");
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}

		}

		if (posDevicesController != null) {
			// configFile is "./jpos.xml" unless a --file= argument in main replaced it.
			posDevicesController.setConfigFile(configFile);
			// the cash changer's base ControlDevices reads the same file and opens the signature pad
			cashChangerController.initJavaPOS(configFile);
			LOGGER.debug("configFile set!");
		} else {
			LOGGER.info("Problem instantiation psoDevices!");
		}

	}

	public static void restart() {
		ApplicationArguments args = context.getBean(ApplicationArguments.class);
		// The signature tablet is closed on the calling thread before the exit is scheduled.
		if (signatureDevice != null)
			signatureDevice.closeTablet();
		// The exit thread takes syncRestart, so when called from main it waits until main leaves
		// its synchronized block before exiting with status 1.
		Thread thread = new Thread(() -> {
			synchronized (syncRestart) {
				try {
					LOGGER.info("restart requested ....");
					System.exit(1);
				} catch (Exception e) {
					LOGGER.error("restart failed", e);
				}
			}
		});
		thread.setDaemon(false);
		thread.start();

	}
}
