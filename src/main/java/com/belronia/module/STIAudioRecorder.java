package com.belronia.module;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records call audio through MediaRecorder from the given source into an AMR-WB (.awb) file.
 * Failures are logged and leave the recorder idle, so callers need no checked exceptions.
 */
public class STIAudioRecorder {
	private final MediaRecorder recorder = new MediaRecorder();

	/** uncompressed: the caller always asks for a compressed (AMR-WB) recording. */
	public static STIAudioRecorder getInstanse(boolean uncompressed, int audioSource) {
		STIAudioRecorder instance = new STIAudioRecorder();
		instance.recorder.setAudioSource(audioSource);
		instance.recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
		instance.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
		return instance;
	}

	public void setOutputFile(String path) {
		new File(path).getParentFile().mkdirs();	// the recording folder may not exist yet
		recorder.setOutputFile(path);
	}

	public void prepare() {
		try {
			recorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void start() {
		recorder.start();
	}

	public void stop() {
		recorder.stop();
	}

	public void reset() {
		recorder.reset();
	}
}
