/*
 * Fixed-size pool that runs TaskItems on daemon threads named name-1, name-2 and so on. The
 * counter belongs to each executor, so two executors given the same name produce the same thread
 * names.
 */
package com.yy.ent.commons.yypclient.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 固定大小的任务线程池；守护线程，无需关闭
 */
public class ThreadTaskExecutor {
	private final ExecutorService pool;

	public ThreadTaskExecutor(final String name, int threads) {
		final AtomicInteger count = new AtomicInteger();
		pool = Executors.newFixedThreadPool(threads, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				// incrementAndGet returns 1 on its first call, so numbering starts at name-1.
				Thread t = new Thread(r, name + "-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void execute(TaskItem<?, ?> task) {
		pool.execute(task);
	}
}
