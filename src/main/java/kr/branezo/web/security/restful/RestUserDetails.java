/*
 * Base for REST user records whose Spring-visible password is a keyed hash of the plain password
 * joined with a nonce, so the value changes whenever the nonce or key changes. Account status
 * comes from two Y/N flags: useYn "Y" marks the account unexpired, unlocked and enabled, and
 * expireYn "N" marks the credentials unexpired. Subclasses supply only the plain password.
 */
package kr.branezo.web.security.restful;

import java.util.Collection;
import java.util.List;

import kr.branezo.web.util.AuthEncUtil;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public abstract class RestUserDetails implements UserDetails {

	private static final long serialVersionUID = -7668709490423207723L;
	
	/**
	 * Key passed to AuthEncUtil.hash; null until set.
	 */
	private String secretKey = null;
	
	private String nonce;
	
	/**
	 * The defaults make a fresh instance active with valid credentials.
	 */
	private String expireYn = "N";
	
	private String useYn = "Y";
	
	private List<SimpleGrantedAuthority> authorities;

	public String getSecretKey() {
		return secretKey;
	}
	
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
	
	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getExpireYn() {
		return expireYn;
	}

	public void setExpireYn(String expireYn) {
		this.expireYn = expireYn;
	}

	public String getUseYn() {
		return useYn;
	}

	public void setUseYn(String useYn) {
		this.useYn = useYn;
	}
	
	public void setAuthorities(List<SimpleGrantedAuthority> authorities) {
		this.authorities = authorities;
	}

	public Collection<? extends GrantedAuthority> getAuthorities() {
		return authorities;
	}

	public boolean isAccountNonExpired() {
		// The comparison is exact and case-sensitive: "y" or null counts as not "Y".
		return "Y".equals(useYn);
	}

	public boolean isAccountNonLocked() {
		return "Y".equals(useYn);
	}

	public boolean isCredentialsNonExpired() {
		return "N".equals(expireYn);
	}

	public boolean isEnabled() {
		return "Y".equals(useYn);
	}
	
	public abstract String getPlainPassword();
	
	public String getPassword() {
		try {
			// For example, plain "pw" with nonce "n1" hashes "pw@n1" under secretKey; an unset
			// nonce contributes the text "null".
			return AuthEncUtil.hash(getPlainPassword() + "@" + nonce, secretKey);
		} catch(Exception e) {
			// Any hashing failure surfaces as BadCredentialsException, so it is handled as an
			// authentication failure.
			throw new BadCredentialsException("Hashing Err.", e);
		}
	}
	
}
