/*
 * Handler callback that reruns RabbitEngine.loadBitmaps when a failed load schedules a retry one
 * second later.
 */
package com.synoria.wall.Wall2RabbitStory01;

final class LoadRunnable implements Runnable {
	
	final RabbitEngine engine;
	
	LoadRunnable(RabbitEngine rabbitEngine) {
		engine = rabbitEngine;
	}

	@Override
	public final void run() {
		engine.loadBitmaps();
	}
}
