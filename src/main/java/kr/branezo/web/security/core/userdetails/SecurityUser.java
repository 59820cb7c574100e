/*
 * Spring Security User extended with fields the library fills after login: a user id, the client
 * ip and two Y/N password flags. These extra fields play no part in equals or hashCode, which User
 * bases on the username.
 */
package kr.branezo.web.security.core.userdetails;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * The logged-in user. Built on User, so it equals another SecurityUser of the same username and
 * the session registry finds the user's sessions by it.
 */
public class SecurityUser extends User {

	private static final long serialVersionUID = 6135468225396553021L;

	/**
	 * Kept apart from the inherited username; it is null until setUserId is called.
	 */
	private String userId;

	/**
	 * Set by LoginSuccessHandler from the login request.
	 */
	private String clientIp;

	/**
	 * "Y" when the password is past its expiry date.
	 */
	private String pwdExpiredYn;

	/**
	 * "Y" when the password was reset and not changed since.
	 */
	private String pwdForceYn;

	/**
	 * Everything goes to User, which rejects a null or empty username, a null password or null
	 * authorities with IllegalArgumentException; the extra fields start null.
	 */
	public SecurityUser(String username, String password, boolean enabled, boolean accountNonExpired,
			boolean credentialsNonExpired, boolean accountNonLocked, Collection<? extends GrantedAuthority> authorities) {
		super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getPwdExpiredYn() {
		return pwdExpiredYn;
	}

	public void setPwdExpiredYn(String pwdExpiredYn) {
		this.pwdExpiredYn = pwdExpiredYn;
	}

	public String getPwdForceYn() {
		return pwdForceYn;
	}

	public void setPwdForceYn(String pwdForceYn) {
		this.pwdForceYn = pwdForceYn;
	}
}
