package com.ad.interstitial;

//ログレベル
enum LogLevel{
	/**
	 * Codes run from 0 to 4 in declaration order, so INFO has the highest code.
	 */
	DEBUG(0,"debug"),
	FRAGMENT(1,"fragment"),
	WARN(2,"warn"),
	ERROR(3,"error"),
	INFO(4,"info");

	/**
	 * @param code codeID
	 * @param label label
	 */
	LogLevel(int code,String label)
	{
		this.priority = code;
		this.label = label;
	};

	int priority;
	private String label;
}
