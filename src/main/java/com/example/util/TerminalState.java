package com.example.util;

/**
 * 终端状态，由服务器激活
 */
public enum TerminalState {
	NOT_ACTIVATED, ACTIVATED
}
