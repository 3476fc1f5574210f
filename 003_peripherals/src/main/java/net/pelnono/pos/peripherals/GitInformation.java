/*
 * Reads build metadata from a git.properties file on the classpath and holds four values:
 * abbreviated commit id, commit time, build time and branch. Spring injects them once through the
 * constructor, and the getters only return the stored strings and log them at debug level.
 */
package net.pelnono.pos.peripherals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.env.Environment;

@Configuration
@PropertySources({
		// Both classpath path forms are listed, and either may be missing without failing startup;
		// when neither file exists, every value falls back to its default.
		@PropertySource(value = "classpath:/git.properties", ignoreResourceNotFound = true),
		@PropertySource(value = "classpath:git.properties", ignoreResourceNotFound = true) })
public class GitInformation {

	protected static final Logger LOGGER = LoggerFactory.getLogger(GitInformation.class);

	private String gitId;
	private String gitCommitTime;
	// The constructor always overwrites this initializer, so getGitBuildTime never returns it.
	private String gitBuildTime = "--";
	private String gitBranch;

	@Autowired
	static Environment env;

	// Each missing key yields the text after the colon; for example, an absent git.branch gives
	// "not found".
	GitInformation(@Value("${git.commit.id.abbrev:not found}") final String gitId,
			@Value("${git.commit.time:not found}") final String gitCommitTime,
			@Value("${git.build.time:not found}") final String gitBuildTime,
			@Value("${git.branch:not found}") final String gitBranch) {

		this.gitId = gitId;
		this.gitCommitTime = gitCommitTime;
		this.gitBuildTime = gitBuildTime;
		this.gitBranch = gitBranch;

		LOGGER.info("GitInformation instantiated! {}", new Object[] { gitId, gitCommitTime, gitBuildTime });
	}

	public String getGitBuildTime() {
		String buildTime = this.gitBuildTime;
		LOGGER.debug("getGitBuildTime: {}", buildTime);

		return buildTime;
	}

	public String getGitCommitTime() {
		String commitTime = this.gitCommitTime;
		LOGGER.debug("getGitCommitTime: {}", commitTime);
		return commitTime;
	}

	public String getGitCommitID() {
		String commitID = this.gitId;
		LOGGER.debug("getGitCommitTime: {}", commitID);
		return commitID;
	}

	public String getGitBranch() {
		String branch = this.gitBranch;
		LOGGER.debug("getGitBranch: {}", branch);
		return branch;
	}
}
