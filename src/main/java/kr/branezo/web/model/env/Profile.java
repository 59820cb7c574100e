package kr.branezo.web.model.env;

import kr.branezo.web.constants.ProfileConst;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * <pre>
 * {@code Profile}
 *  Profile Model
 * </pre>
 *
 */
@Component
public class Profile {
	
	@Autowired
	private Environment env;
	
	
	/**
	 * <pre>
	 * {@code getProfile }
	 *  Get Profile
	 * </pre>
	 * @return
	 */
	public ProfileConst getProfile() {

		// Only the first active profile is checked; any later profiles are ignored.
		if(env.getActiveProfiles() != null && env.getActiveProfiles().length > 0) {
			// Names must match the constant names exactly, including case.
			if(StringUtils.equals(ProfileConst.local.name(), env.getActiveProfiles()[0])) {
				return ProfileConst.local;
			} else if(StringUtils.equals(ProfileConst.dev.name(), env.getActiveProfiles()[0])) {
				return ProfileConst.dev;
			} else if(StringUtils.equals(ProfileConst.qa.name(), env.getActiveProfiles()[0])) {
				return ProfileConst.qa;
			} else if(StringUtils.equals(ProfileConst.stage.name(), env.getActiveProfiles()[0])) {
				return ProfileConst.stage;
			} else if(StringUtils.equals(ProfileConst.prod.name(), env.getActiveProfiles()[0])) {
				return ProfileConst.prod;
			}
		}
		
		// No active profile, or an unrecognised name, falls back to local, so isLocal is also true
		// in those cases.
		return ProfileConst.local;
	}
	
	/**
	 * <pre>
	 * {@code isLocal }
	 *  IsLocal
	 * </pre>
	 * @return
	 */
	public boolean isLocal() {
		// Each check reads the active profiles from the Environment again.
		if(getProfile() == ProfileConst.local) {
			return true;
		}
		return false;
	}
	
	/**
	 * <pre>
	 * {@code isDev }
	 *  IsDev
	 * </pre>
	 * @return
	 */
	public boolean isDev() {
		if(getProfile() == ProfileConst.dev) {
			return true;
		}
		return false;
	}
	
	/**
	 * <pre>
	 * {@code isQa }
	 *  IsQa
	 * </pre>
	 * @return
	 */
	public boolean isQa() {
		if(getProfile() == ProfileConst.qa) {
			return true;
		}
		return false;
	}
	
	/**
	 * <pre>
	 * {@code isStage }
	 *  IsStage
	 * </pre>
	 * @return
	 */
	public boolean isStage() {
		if(getProfile() == ProfileConst.stage) {
			return true;
		}
		return false;
	}
	
	/**
	 * <pre>
	 * {@code isProd }
	 *  IsProd
	 * </pre>
	 * @return
	 */
	public boolean isProd() {
		if(getProfile() == ProfileConst.prod) {
			return true;
		}
		return false;
	}
	

}
