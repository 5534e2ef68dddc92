/*
 * Callback invoked each time a pending connect completes.
 */
package com.yy.ent.commons.yypclient;

import java.util.EventListener;

public interface ReconnectListener extends EventListener {
	public void onReconnect();
}
