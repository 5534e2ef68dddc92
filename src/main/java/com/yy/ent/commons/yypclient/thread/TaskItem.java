package com.yy.ent.commons.yypclient.thread;

/**
 * 带参数的任务，run时以该参数调用execute
 *
 * @param <P> 参数
 * @param <R> 结果
 */
public abstract class TaskItem<P, R> implements Runnable {
	private final P param;

	public TaskItem(P param) {
		this.param = param;
	}

	public abstract R execute(P param);

	@Override
	public void run() {
		// The result of execute is dropped; a caller that needs it has to call execute itself.
		execute(param);
	}
}
