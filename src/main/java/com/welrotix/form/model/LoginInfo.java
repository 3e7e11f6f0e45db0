package com.welrotix.form.model;

import java.io.Serializable;

public class LoginInfo implements Serializable {

	private String login;
	private String user;
	private String password;

	public LoginInfo(String login, String user, String password) {
		this.login = login;
		this.user = user;
		this.password = password;
	}

	/**
	 * Devuelve true si los objetos son iguales, basado en que coincida el campo
	 * login o el campo user (el password lo ignora)
	 * @param other
	 * @return Devuelve true si los objetos son iguales.
	 */
	public boolean equals(LoginInfo other){
		// Either match is enough, so two entries with the same user but different logins are
		// equal. This object's login and user must be non-null; the other's may be null.
		return (this.login.equals(other.getLogin()) || this.user.equals(other.getUser()));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LoginInfo && equals((LoginInfo) other);
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public String getUser() {
		return user;
	}

	@Override
	public String toString() {
		return "LoginInfo{" +
				"login='" + login + '\'' +
				", user='" + user + '\'' +
				", password='" + password + '\'' +
				'}';
	}
}
