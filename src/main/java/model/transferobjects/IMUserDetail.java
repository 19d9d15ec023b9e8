package model.transferobjects;

import java.io.Serializable;

import model.interfaces.UserDetailData;

/**
 * A detail of a user as the DIF module hands it to the host.
 */
public class IMUserDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final String value;

	public IMUserDetail(UserDetailData data) {
		key = data.getKey();
		value = data.getValue();
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
