/*
 * Drains a SwipeTonePlayer's sample queue into its AudioTrack on the thread that start2 launches.
 * Each pass takes the oldest queued buffer under the queue's lock, or the player's silence buffer
 * when the queue is empty, and writes it in minBufferSize chunks. Once running turns false it
 * stops the track and sets threadStopped, which stop() spins on.
 */
package com.symevan;

final class PlaybackTask implements Runnable
{
	private SwipeTonePlayer player;

	PlaybackTask(SwipeTonePlayer swipeTonePlayer)
	{
		this.player = swipeTonePlayer;
	}

	@Override
	public final void run()
	{
		this.player.audioTrack.play();
		for (;;)
		{
			short[] samples = null;
			for (;;)
			{
				if (!this.player.running)
				{
					try
					{
						if (this.player.audioTrack != null){
							this.player.audioTrack.stop();
						}
					}
					catch (Exception e)
					{
					}

					this.player.threadStopped = true;
					return;
				}

				// on failure the same samples are retried unless new ones are queued
				try{
					int offset;
					synchronized (this.player.sampleQueue){
						offset = 0;
						if(!this.player.sampleQueue.isEmpty()){
							samples = (short[]) this.player.sampleQueue.remove(0);
						}
					}

					if (samples == null)
						samples = this.player.silenceBuffer;

					// Example with minBufferSize 4096 and 10000 samples: full chunks go out at
					// offsets 0 and 4096, then a 1808-sample tail at 8192.
					int length = samples.length;
					for (; offset + this.player.minBufferSize < length; offset += this.player.minBufferSize)
					{
						this.player.audioTrack.write(samples, offset, this.player.minBufferSize);
					}

					if (offset + this.player.minBufferSize == length)
					{
						this.player.audioTrack.write(samples, offset, this.player.minBufferSize);
						break;
					}

					this.player.audioTrack.write(samples, offset, length - offset);
					break;
				}
				catch(Exception e){
				}
			}
		}
	}
}
