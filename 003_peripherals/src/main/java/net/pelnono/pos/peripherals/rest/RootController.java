/*
 * Serves a start page, a state list, a restart trigger and an HTML view of the log file. The start
 * time is static and is set whenever a RootController is constructed, and every page that shows it
 * reads that value. The log view is built as follows: getLog reads the file line by line and
 * colours each line by its level. Repeated messages collapse into dots, and each application start
 * resets the page. createHeader adds machine, user and git build details. On systems other than
 * Windows, it gets these by running shell commands whose output StreamGobbler drains on a separate
 * thread.
 */
package net.pelnono.pos.peripherals.rest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import net.pelnono.pos.peripherals.GitInformation;
import net.pelnono.pos.peripherals.PosPeripheralsApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@ControllerAdvice
public class RootController {

	/**
	 * Supplies build time, commit time, commit ID and branch for createHeader.
	 */
	@Autowired
	GitInformation gitInformation;	
	
	/**
	 * Joined with logFile in getLog as "path/file", e.g. "logs" and "pos" give "logs/pos.log".
	 */
	@Value("${logging.path}")
	private String logPath;
	
	@Value("${logging.file}")
	private String logFile;

	private static Date startTime;

	protected static final Logger LOGGER = LoggerFactory
			.getLogger(RootController.class);

	public RootController() {
		LOGGER.info("instantiated");
		startTime = new Date();
	}

	/**
	 * Both this mapping and /hello render the "hello" view with only the start time in the model.
	 */
	@GetMapping("/")
	public String root(
			@RequestParam(name = "name", required = false, defaultValue = "World") String name,
			Model model) {
		model.addAttribute("starttime", startTime.toString());
		return "hello";
	}

	@GetMapping("/hello")
	public String hello(
			@RequestParam(name = "name", required = false, defaultValue = "World") String name,
			Model model) {
		model.addAttribute("starttime", startTime.toString());
		return "hello";
	}

	@GetMapping(path = "/states")
	public ResponseEntity<String> getStates() {
		// getStates hands back a copy, so toString runs without holding the StateManager lock; an
		// empty list renders as "[]".
		String response = StateManager.getStates().toString();
		HttpHeaders headers = new HttpHeaders();
		headers.add("Content-Type", "text/html");
		return ResponseEntity.status(HttpStatus.OK).headers(headers)
				.body(response);
	}

	@GetMapping("/restart")
	public ResponseEntity<String> restart() throws InterruptedException {
		// The success page is built only after restart() returns; an InterruptedException
		// propagates instead.
		PosPeripheralsApplication.restart();
		String response = "<h1>server restarted!</h1>";
		HttpHeaders headers = new HttpHeaders();
		headers.add("Content-Type", "text/html");
		return ResponseEntity.status(HttpStatus.OK).headers(headers)
				.body(response);
	}

	@GetMapping(path = "/getLog")
	public ResponseEntity<String> getLog() {
		LOGGER.info("getLog() called ..");
		String localLogfilePath = logPath + "/" + logFile;
		// ".log" is appended only when missing, so "pos" and "pos.log" both resolve to "pos.log".
		if (!localLogfilePath.endsWith(".log")) localLogfilePath = localLogfilePath + ".log";
		// Built before the file check, so a missing file still yields a page with header and
		// footer.
		String response = createHeader(localLogfilePath);
		
		File logFile = new File(localLogfilePath);
		FileInputStream inputStream = null;
		if (logFile.exists()) {
			try {
				inputStream = new FileInputStream(logFile);
				try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
				    String line = "";
				    // lineBefore starts empty, so a non-empty first line is always printed. Where
				    // a line has no ']', indexOf gives -1 and the whole line is compared. For
				    // example, "[a] x" followed by "[b] x" shows the second line as a dot.
				    String lineBefore = "";
				    int cnt = 0;
				    while ((line = br.readLine()) != null) {
				    	// Each application start discards everything collected so far, so only
				    	// output since the last start is shown.
				    	if (line.contains("Starting PosPeripheralsApplication")) response = createHeader(localLogfilePath);
				    	// Counts every line, dotted ones too, so printed numbers match 1-based
				    	// file line numbers.
				    	cnt++;
						// lines repeating the previous message (ignoring the prefix up to ']') are shown as a dot
						if (!lineBefore.substring(lineBefore.indexOf(']') + 1).equals(line.substring(line.indexOf(']') + 1))) {
							// Replaces even the header just built at the line above with a heading
							// of that line's first 22 characters.
							if (line.contains("Starting PosPeripheralsApplication on")) response = "<h2>Started " + line.substring(0, 22) + "</h2><div>content might be stripped</div>";
							// '&' is escaped first so the entities produced for '<' and '>' are
							// not escaped again.
							line = line.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"); 
							// Checks run in this order, so a line containing both " ERROR " and "
							// INFO " is shown in red.
							if (line.contains(" ERROR ")) response +=  " <div style=\"color:red;\"><b>" + cnt + " " + line + "</b></div>";
							else if (line.contains(" INFO ")) response +=  " <div style=\"color:blue;\">" + cnt + " " + line + "</div>";
							else if (line.contains(" DEBUG ")) response +=  " <div style=\"color:orange;\">" + cnt + " " + line + "</div>";
							else if (line.contains(" TRACE ")) response +=  " <div style=\"color:orange;\">" + cnt + " " + line + "</div>";
							else response += cnt + " " + line + "<br>";
						}
						else response += ".";
						// Updated for printed and dotted lines alike, so each line in a run is
						// compared with its immediate predecessor.
						lineBefore = line;
				    }
				}	
			} catch (Exception e) {
				// Any read failure is logged, and the page collected up to that point is still
				// returned.
				LOGGER.error("", e);
			} finally {
				// The reader chain was already closed by try-with-resources; closing a
				// FileInputStream again has no further effect.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						LOGGER.error("", e);
					}

				}

			}
		}
		response += "<br><br>page created on " + new Date().toString();
		HttpHeaders headers = new HttpHeaders();
		headers.add("Content-Type", "text/html");
		return ResponseEntity.status(HttpStatus.OK).headers(headers)
				.body(response);
	}

	/**
	 * Drains a process's standard output on its own thread so the child never blocks on a full
	 * pipe. Callers must join the thread before getResult, which makes the accumulated text
	 * complete and visible.
	 */
	private static class StreamGobbler implements Runnable {
		private InputStream inputStream;
		private String result = "";

		public StreamGobbler(InputStream inputStream) {
			this.inputStream = inputStream;
		}

		public String getResult() {
			return result;
		}

		@Override
		public void run() {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Every line, including the last, gets a trailing "\n", so user and machine
					// values end with a newline.
					result += line + "\n";
				}
			} catch (IOException e) {
				LOGGER.error("problem while reading result from call", e);
			}
		}
	}

	/**
	 * Returns an HTML heading with path, machine, OS, user, start time and git details. On Windows
	 * the values come from environment variables; elsewhere they come from shell commands.
	 */
	private String createHeader(String localLogfilePath) {
		String operatingSystem = System.getProperty("os.name");
		boolean isWindows = operatingSystem.toLowerCase().startsWith("windows");
		String user = "";
		String machine = "";
		if (isWindows) {
			System.getenv();
			// An unset variable yields null, which the concatenation in the return prints as
			// "null".
			user = System.getenv("USERNAME");
			machine = System.getenv("COMPUTERNAME");
		} else {

			try {
				Process process = Runtime.getRuntime()
						.exec("/bin/sh -c whoami");
				StreamGobbler streamGobbler = new StreamGobbler(
						process.getInputStream());
				Thread gobblerThread = new Thread(streamGobbler);
				gobblerThread.start();
				// Waiting for the process and then joining the reader ensures the whole output has
				// been collected before it is read.
				process.waitFor();
				gobblerThread.join();
				user = streamGobbler.getResult();
			} catch (IOException | InterruptedException e) {
				// On failure the value stays "" and the header is still built.
				LOGGER.error("problem while getting username", e);
			}
			try {
				Process process = Runtime.getRuntime()
						.exec(new String[] { "/bin/sh", "-c", "hostname -A" });
				StreamGobbler streamGobbler = new StreamGobbler(
						process.getInputStream());
				Thread gobblerThread = new Thread(streamGobbler);
				gobblerThread.start();
				process.waitFor();
				gobblerThread.join();
				machine = streamGobbler.getResult();
			} catch (IOException | InterruptedException e) {
				LOGGER.error("problem while getting hostname", e);
			}

		}
		return "<h1>" + localLogfilePath + "</h1>"
				+ "<br>Machine               : " + machine
				+ "<br>Operatingsystem       : " + operatingSystem
				+ "<br>Usercontext           : " + user + "<br>"
				+ "<br>Application up since  : " + startTime.toString() 
				+ "<br>Application build time: " + gitInformation.getGitBuildTime()
				+ "<br>Committed on " + gitInformation.getGitCommitTime() + " with ID " + gitInformation.getGitCommitID() + " in branch " + gitInformation.getGitBranch()
				+ "<br><br>";
	}

}
