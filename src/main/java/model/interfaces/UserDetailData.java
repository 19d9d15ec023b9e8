package model.interfaces;

import java.io.Serializable;

/**
 * One detail of a user: a key and its value.
 */
public class UserDetailData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final String value;

	public UserDetailData(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
