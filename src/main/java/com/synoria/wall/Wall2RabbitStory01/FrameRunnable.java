/*
 * Handler callback that runs one RabbitEngine.drawFrame; drawFrame reposts this instance to keep
 * frames coming.
 */
package com.synoria.wall.Wall2RabbitStory01;

final class FrameRunnable implements Runnable {
	
	final RabbitEngine engine;
	
	FrameRunnable(RabbitEngine rabbitEngine) {
		engine = rabbitEngine;
	}

	@Override
	public final void run() {
		engine.drawFrame();
	}
}
