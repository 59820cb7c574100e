/*
 * Row bean for the users table: name and email carry @CryptoData and so are stored encrypted, id
 * and age stay plain, and rn receives the row number the plugin assigns.
 */
package kr.branezo.web.dao;

import java.io.Serializable;

import kr.branezo.web.annotation.CryptoData;
import kr.branezo.web.annotation.DefaultCryptoDataStrategy;

/**
 * Serializable because MyBatis's read-write second-level cache copies entries by serialization.
 */
public class User implements Serializable {
	private Long rn;
	private Integer id;
	@CryptoData(DefaultCryptoDataStrategy.class)
	private String name;
	@CryptoData(DefaultCryptoDataStrategy.class)
	private String email;
	private int age;

	public User() {
	}

	public User(Integer id, String name, String email, int age) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.age = age;
	}

	public Long getRn() {
		return rn;
	}

	public void setRn(Long rn) {
		this.rn = rn;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}
}
