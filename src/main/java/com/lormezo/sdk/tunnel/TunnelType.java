/*
 * Lists tunnel types with integer code, labels and description; fromCode maps a code back to its
 * constant by linear search.
 */
package com.lormezo.sdk.tunnel;

public enum TunnelType {
	NOTUNNEL(0, "STDV", "NOTUNNEL", ""),
	

	SSL(2, "TGHT", "SSL_____", "SSL/TLS");

	public final int code;
	public final String shortName;
	public final String name;
	public final String description;

	TunnelType(int code, String shortName, String name, String description) {
		this.code = code;
		this.shortName = shortName;
		this.name = name;
		this.description = description;
	}

	public static TunnelType fromCode(int code) {
		for (TunnelType type : TunnelType.values())
			if (type.code == code)
				return type;

		// Unmatched codes, such as 1, yield null rather than an exception.
		return null;
	}
}
