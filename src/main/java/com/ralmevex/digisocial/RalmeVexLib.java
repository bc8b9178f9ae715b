/*
 * Records microphone audio through a native encoder, and plays files back through a native
 * decoder, either complete or still downloading. Public calls run on the caller's thread, while
 * each do... method runs on workingThread. A worker sets the synchronized state to RECORDING or
 * PLAYING and loops until stopWorking resets it to STATE_NONE, or until its data or time runs out.
 * Level and completion updates go out as Messages on stateHandler. During streamPlay,
 * streamVoiceDownloaded passes new download lengths to the native decoder, and a stalled stream
 * notifies playingVoiceHandler.
 */
package com.ralmevex.digisocial;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.fenlabex.utils.LogUtility;

import java.io.File;

/**
 * Drives the native ralmevex codec for recording and playback, one worker thread at a time. Each
 * start call stops current work, starts a worker, then waits up to 2 s for it to signal through
 * lastError and notifyAll whether the codec opened.
 */
public class RalmeVexLib {

	/**
	 * STATE_NONE makes every worker loop exit; RECORDING and PLAYING are set only by a worker
	 * after its codec has opened.
	 */
	public static final int 	STATE_NONE = 0;
	public static final int 	STATE_RECORDING = 1;
	public static final int 	STATE_PLAYING = 2;
	/**
	 * "what" codes for stateHandler. FINISHED messages carry the file name in obj; record level
	 * messages carry a level in arg1, and playback ones carry the decoded byte count in arg1.
	 */
	public static final int 	MSG_PLAYBACK_FINISHED = 1;
	public static final int 	MSG_PLAYBACK_DB_LEVE_CHANGE = 2;
	public static final int 	MSG_RECORD_DB_LEVE_CHANGE = 3;
	public static final int 	MSG_RECORD_FINISHED = 4;
	
	/**
	 * Sent in arg1 of MSG_PLAYBACK_FINISHED: END_OF_FILE when the decoder returned a stopping
	 * negative count, INTERRUPTED when the loop ended because state was cleared.
	 */
	public static final int 	PLAY_STOP_RESEAON_INTERRUPTED = 0;
	public static final int 	PLAY_STOP_RESEAON_END_OF_FILE = 1;
	
	/**
	 * 10 * 60 * 1000 = 600000 ms, which is ten minutes of wall-clock time measured from
	 * startRecording.
	 */
	public static final long 	MAXIMINUM_RECORD_TIME =  10 * 60 * 1000;
	
	/**
	 * Touched only through synchronized accessors, because the caller's thread clears it and the
	 * worker polls it on each loop pass.
	 */
	private int 				state = STATE_NONE;
	/**
	 * Handshake result from the worker: 0 once the codec opened, the nonzero open code on failure,
	 * or -1000000 (record) or -2000000 (play) when a Throwable is caught. Workers write it inside
	 * synchronized blocks just before notifyAll.
	 */
	private int					lastError = 0;
	private Thread				workingThread = null;
	private Handler             stateHandler = null;
	private Handler	     		playingVoiceHandler = null;
	
	static {
		// A missing library is only logged, so the class still loads; later native calls then
		// throw UnsatisfiedLinkError, which the workers catch as Throwable.
		try {
			System.loadLibrary("ralmevex");
		} catch (UnsatisfiedLinkError e) {
			LogUtility.warn(e);
		}
	}
	
	/** native methods */
    public native static String test(String a);
    /**
     * Workers treat any nonzero return from an open call as failure. decodeRalmevex returns a byte
     * count, with negative values ending playback, except -2 in stream mode.
     */
    public native static int openRalmevexEncoder(String param, int channel, int inputSampleRate, int fmt);
    public native static int closeRalmevexEncoder();
    public native static int encRalmevexFile(String fileName);
    public native static int encodeRalmevex(byte buffer[], int size);
    public native static int openRalmevexDecoder(String param);
    public native static int openRalmevexStreamDecoder(String args, int totalLength, int isEnd);
    public native static int closeRalmevexDecoder();
    public native static int decRalmevexFile(String fileName);
    public native static int decodeRalmevex(byte buffer[], int size);
    public native static int updateStreamDataLength(int totalLength, int isEnd);
    
	private synchronized boolean isWorking() {
		return state!=STATE_NONE;
	}
	
	private synchronized void setWorkState(int val) {
		state = val;
	}
	
	private synchronized int getWorkState() {
		return state;
	}
	
	private void setLastError(int val) {
		lastError = val;
	}
	
	private int getLastError() {
		return lastError;
	}
	
	/**
	 * Clears state first so the worker loop exits, then joins the worker so its codec is closed
	 * before a new worker opens one. The join has no timeout, so it lasts as long as the worker's
	 * current native call or sleep.
	 */
	private void stopWorking() {
		
		setWorkState(STATE_NONE);
		if (workingThread!=null) {
			try {
				workingThread.join();
			} catch (InterruptedException e) {
			}
			workingThread = null;
		}
		setLastError(0);
	}
	
	public void setStateHandler(Handler handler) {
		stateHandler = handler;
	}
	
	/**
	 * Returns -1 for a null, missing or zero-length file. If the worker gives no signal within the
	 * 2 s wait, lastError is still 0 from stopWorking, so the call counts as started.
	 */
	public int play(final String inputFilename, final int streamType) {
		
		int ret = -1;
		if (inputFilename!=null) {
			File file = new File(inputFilename);
			if (file.exists() && file.length()!=0) {
				// Start
				stopWorking();
				workingThread = new Thread(new Runnable() {
					public void run() {
						doPlayRalmevex(inputFilename, streamType);
					}
				});
				try {
					// Starting the worker while holding the monitor means its notifyAll, which
					// needs the same lock, can only run once wait has released it, so the signal
					// cannot be lost.
					synchronized(this) {
						workingThread.start();
						this.wait(2000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
					
				if (getLastError() != 0) {
					stopWorking();			
					ret =  getLastError();
				} else {
					ret = 0;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Same handshake as play. totalLength and isEnd give the native stream decoder the byte count
	 * present so far and whether the download is complete. voiceHandler is stored before the
	 * worker starts so a stall notice can reach it.
	 */
	public int streamPlay(Handler voiceHandler, final String inputFilename, final int streamType, final int totalLength, final boolean isEnd) {
	    int ret = -1;
        if (inputFilename!=null) {
            File file = new File(inputFilename);
            if (file.exists() && file.length()!=0) {
                // Start
                stopWorking();
            	playingVoiceHandler = voiceHandler;
                workingThread = new Thread(new Runnable() {
                    public void run() {
                        doStreamPlayRalmevex(inputFilename, streamType, totalLength, isEnd);
                    }
                });
                try {
                    synchronized(this) {
                        workingThread.start();
                        this.wait(2000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                    
                if (getLastError() != 0) {
                    stopWorking();          
                    ret =  getLastError();
                } else {
                    ret = 0;
                }
            }
        }
        return ret;
    }
	
	/**
	 * Called as the download grows. Passing the new length lets the streaming loop, which retries
	 * while decodeRalmevex returns -2, continue decoding.
	 */
	public void streamVoiceDownloaded(int totalLength, boolean isEnd) {
		synchronized (this) {
			updateStreamDataLength(totalLength, isEnd?1:0);
		}
	}
	
	public void stopPlay() {
		stopWorking();
	}
	
	/**
	 * Does no input check; doRecordRalmevex puts bitRate and outputFilename verbatim into the
	 * encoder's option string.
	 */
	public int record(final String outputFilename, final String bitRate) {
		
		stopWorking();
		workingThread = new Thread(new Runnable() {
			public void run() {
				doRecordRalmevex(outputFilename, bitRate);
			}
		});
		try {
			synchronized(this) {
				workingThread.start();
				this.wait(2000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		int ret = 0;
		if (getLastError() != 0) {
			stopWorking();		
			ret = getLastError();
		}
		
		return ret;
	}
	
	public void stopRecord() {
		
		// While recording, sleeps 200 ms before clearing state, so the loop keeps reading and
		// encoding audio for that long.
		if (getWorkState()==STATE_RECORDING) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		stopWorking();
	}
	
	/**
	 * Returns the first rate from 44100 down to 11025 for which getMinBufferSize returns a
	 * positive size, and 8000 if none does. A negative result is the platform's error code for an
	 * unsupported configuration.
	 */
	private int getSuggestRecordSampleRate() {
		int[] testSample = new int[]{44100, 32000, 22050, 16000, 11025};
		for(int test : testSample) {
			if(AudioTrack.getMinBufferSize(test, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0) return test;
		}
		return 8000;
	}
	
	/**
	 * The rate chosen here is also passed to the decoder as -fs, so the decoded PCM matches the
	 * AudioTrack rate.
	 */
	private int getSuggestPlayBackSampleRate() {
        int[] testSample = new int[]{44100, 32000, 22050, 16000, 11025};
        for(int test : testSample) {
            if(AudioTrack.getMinBufferSize(test, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0) return test;
        }
        return 8000;
    }
	
	/**
	 * Worker for record: opens the microphone and the encoder, signals record(), then reads,
	 * measures and encodes one buffer per pass. Any Throwable, even one after the handshake, sets
	 * -1000000 and notifies.
	 */
	private void doRecordRalmevex(final String outputFilename, final String bitRate) {
		try {
			int 	frequency = getSuggestRecordSampleRate();
			final int 	channelConfiguration = 	AudioFormat.CHANNEL_CONFIGURATION_MONO;
			final int 	audioEncoding = 		AudioFormat.ENCODING_PCM_16BIT;	
			int 		bufferSize;
			AudioRecord audioRecord;
			byte 		buffer[];
			/* Check device model (emulator) */
			if (Build.MODEL.equals("sdk")
					&& Build.PRODUCT.equals("sdk")) {		
				// On an emulator, identified by model and product "sdk", recording uses 8000 Hz
				// instead of the probed rate.
				frequency = 8000;
			}
			    
			/* Open AudioRecord */
			bufferSize = 	AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
			// bufferSize is the platform minimum for this format, and each read asks for exactly
			// that many bytes.
			audioRecord = 	new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, 
											channelConfiguration, audioEncoding, bufferSize);
			buffer = 		new byte[bufferSize];
			
			/* Open & start ralmevex encoder */
			String	params = "-lc -mono -ff raw " + "-rate " + bitRate+ " -of " + outputFilename;
			// Channel 1 and fmt 16 mirror the mono 16-bit PCM capture, and frequency matches the
			// AudioRecord rate.
			int ret = openRalmevexEncoder(params, 1, frequency, 16);
			// On failure, notifies under the lock so record() wakes, and releases the recorder;
			// state stays NONE.
			if (ret!=0) {
				synchronized(this) {
					setLastError(ret);
					notifyAll();
				}
				audioRecord.release();
				return;
			}
			
			try {
				// State is set before the notify, so the loop sees isWorking true unless
				// stopWorking runs first.
				setWorkState(STATE_RECORDING);
				synchronized(this) {
					setLastError(0);
					notifyAll();	// wake the caller waiting in record()
				}
				
				// dbLevel Generator 
			    SpeechLevelGenerator recorderDBLevel = new SpeechLevelGenerator(); 
			    
				// start recording
			    long recordStartTime = System.currentTimeMillis();
				audioRecord.startRecording();
				boolean fisnished = false;
				// A read returning zero or fewer bytes is skipped; only stopWorking or the time
				// limit ends the loop.
				while (isWorking() && !fisnished) {
					
					int readBytes = audioRecord.read(buffer, 0, bufferSize);
					// encode data
					if (readBytes>0) {
						if(stateHandler != null) {
							// The level is computed only when a handler is set, and only from the
							// bytes read on this pass.
							int db = recorderDBLevel.update(buffer, 0, readBytes); 
							Message msg = new Message();
							msg.what = MSG_RECORD_DB_LEVE_CHANGE;
							msg.arg1 = db;
							stateHandler.sendMessage(msg);
						}
						int encodeBytes = encodeRalmevex(buffer, readBytes);
						if (encodeBytes<0) {
							// Error
						} else {
							if (stateHandler != null) {
							}
						}
					}
					
					// Checked after each buffer, so a recording can run up to one buffer past ten
					// minutes.
					if ( (System.currentTimeMillis()-recordStartTime) > MAXIMINUM_RECORD_TIME ) fisnished = true;
				}
				
				// stop
				audioRecord.stop();
				audioRecord.release();
			} finally {
				/* Close encoder */
				closeRalmevexEncoder();
			}
			
			// Also reached when the time limit ends the loop, which leaves the object idle. The
			// finished message is sent only on this normal path, never after an exception.
			setWorkState(STATE_NONE);
			if(stateHandler != null) {
				Message msg = new Message();
				msg.what = MSG_RECORD_FINISHED;
				msg.obj = outputFilename;
				stateHandler.sendMessage(msg);
			}
		} catch(Throwable t) {
			t.printStackTrace();
			synchronized(this) {
				setLastError(-1000000);
				notifyAll();
			}
		} 
	}
	
	private short getShort(byte argB1, byte argB2) {
		return (short)((argB2 << 8) | argB1);
	}

	/**
	 * Worker for play: sizes the chunk buffer and the AudioTrack buffer at twice the minimum,
	 * opens the decoder at the same rate, signals play(), then decodes and writes chunks.
	 */
	private void doPlayRalmevex(String inputFileName, int streamType) {
		try {
		    int frequency = 	getSuggestPlayBackSampleRate();
			// Example: a minimum of 4096 bytes gives an 8192-byte chunk buffer and track buffer.
			int musicLength = 	AudioTrack.getMinBufferSize(frequency, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;;
			byte[] music = 		new byte[musicLength];
			AudioTrack audioTrack = new AudioTrack(	streamType, frequency, AudioFormat.CHANNEL_CONFIGURATION_MONO,
													AudioFormat.ENCODING_PCM_16BIT, musicLength, AudioTrack.MODE_STREAM);
			
			// Start ralmevex decoder
			String params = "-fs " + frequency + " -mono -ff raw " + "-if " + inputFileName;
		    int ret = 		openRalmevexDecoder(params);
		    if (ret!=0) {
		    	synchronized(this) {
		    		setLastError(ret);
					notifyAll();
		    	}
		    	audioTrack.release();
				return;
		    }
			
		    int reasonOfStop = PLAY_STOP_RESEAON_INTERRUPTED;
			try {
				setWorkState(STATE_PLAYING);
				synchronized(this) {
					setLastError(0);
					notifyAll();	// wake the caller waiting in play()
				}
				
				audioTrack.play(); 
				boolean playback = true;
				while (isWorking() && playback) {
					
					// Fills music with up to music.length bytes of PCM; any negative count ends
					// playback as end of file.
					int readDataSize = 	decodeRalmevex(music, music.length);
					if (readDataSize<0) {
						playback = false;
						reasonOfStop = PLAY_STOP_RESEAON_END_OF_FILE;
					} else {
					    if(stateHandler != null) {
							Message msg = new Message();
							msg.what = MSG_PLAYBACK_DB_LEVE_CHANGE;
							msg.arg1 = readDataSize;
							stateHandler.sendMessage(msg);
					    }
					    
						// In MODE_STREAM, write blocks until the track accepts the data, which
						// paces the loop to playback speed.
						audioTrack.write(music, 0, readDataSize);
					}
				}
				
				// stop
				audioTrack.stop();
				audioTrack.release();
			} finally {
				/* Close decoder */
				closeRalmevexDecoder();
			}
			
			// reasonOfStop stays INTERRUPTED unless the decoder reported the end.
			setWorkState(STATE_NONE);
			// call back
			if(stateHandler != null) {
				Message msg = new Message();
				msg.what = MSG_PLAYBACK_FINISHED;
				msg.obj = inputFileName;
				msg.arg1 = reasonOfStop;
				stateHandler.sendMessage(msg);
			}
		} catch(Throwable t) {
			t.printStackTrace();
			synchronized(this) {
				setLastError(-2000000);
				notifyAll();
			}
		} 
	}
	
/**
 * Worker for streamPlay: like doPlayRalmevex, but a -2 from decodeRalmevex makes the loop sleep
 * 500 ms and retry instead of stopping.
 */
private void doStreamPlayRalmevex(String inputFileName, int streamType, int totalLength, boolean isEnd) {
		
		try {
		    int frequency = 	getSuggestPlayBackSampleRate();
			int musicLength = 	AudioTrack.getMinBufferSize(frequency, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;;
			byte[] music = 		new byte[musicLength];
			AudioTrack audioTrack = new AudioTrack(	streamType, frequency, AudioFormat.CHANNEL_CONFIGURATION_MONO,
													AudioFormat.ENCODING_PCM_16BIT, musicLength, AudioTrack.MODE_STREAM);
			
			// Start ralmevex decoder
			String params = "-fs " + frequency + " -mono -ff raw " + "-if " + inputFileName;
		    int ret = 		openRalmevexStreamDecoder(params, totalLength, isEnd?1:0);
		    if (ret!=0) {
		    	synchronized(this) {
		    		setLastError(ret);
					notifyAll();
		    	}
		    	audioTrack.release();
				return;
		    }
			
		    int reasonOfStop = PLAY_STOP_RESEAON_INTERRUPTED;
			try {
				setWorkState(STATE_PLAYING);
				synchronized(this) {
					setLastError(0);
					notifyAll();	// wake the caller waiting in streamPlay()
				}
				
				audioTrack.play(); 
				boolean playback = true;
				// Makes the 110 notice go out once per stall rather than on every retry; it is
				// cleared as soon as data decodes again.
				boolean isWaitting = false;
				while (isWorking() && playback) {
					
					int readDataSize = 	decodeRalmevex(music, music.length);
					if (readDataSize<0) {
					    if(readDataSize != -2) {
					        playback = false;
		                    reasonOfStop = PLAY_STOP_RESEAON_END_OF_FILE;
					    } else {
					        // -2: waiting for more downloaded data
					        if(!isWaitting) {
					            isWaitting = true;
					            if(playingVoiceHandler != null) playingVoiceHandler.sendEmptyMessage(110);
					        }
					        // While sleeping here, stopWorking can wait up to 500 ms for its join.
					        Thread.sleep(500);
					    }
					} else {
					    isWaitting = false;
					    if(stateHandler != null) {
							Message msg = new Message();
							msg.what = MSG_PLAYBACK_DB_LEVE_CHANGE;
							msg.arg1 = readDataSize;
							stateHandler.sendMessage(msg);
					    }
					    
						audioTrack.write(music, 0, readDataSize);
					}
				}
				
				// stop
				audioTrack.stop();
				audioTrack.release();
			} finally {
				/* Close decoder */
				closeRalmevexDecoder();
				// Cleared whether the loop ends normally or throws, so this stream's handler is
				// not held afterwards.
				playingVoiceHandler = null;
			}
			
			setWorkState(STATE_NONE);
			// call back
			if(stateHandler != null) {
				Message msg = new Message();
				msg.what = MSG_PLAYBACK_FINISHED;
				msg.obj = inputFileName;
				msg.arg1 = reasonOfStop;
				stateHandler.sendMessage(msg);
			}
		} catch(Throwable t) {
			t.printStackTrace();
			synchronized(this) {
				setLastError(-2000000);
				notifyAll();
			}
		} 
	}
}
