/*
 * Shared constants for the audio agent: 27 short indices named under WavIndex, and enums for event
 * type, record and play steps, result, failure reasons and recorder state.
 */
package com.belronia.module;

public class LAgentEnum
{
	/**
	 * Indices run consecutively from 0 to 26 with no gaps or repeats; any new entry has to take
	 * the next free value to keep that.
	 */
	public class WavIndex
	{
		public static final short KCC_NB_1 = 0;
		public static final short KCC_NB_2 = 1;
		public static final short KCC_NB_3 = 2;
		public static final short EN_NB_1 = 3;
		public static final short EN_NB_2 = 4;
		public static final short AmEnglish_NB = 5;
		public static final short AmEnglish_NB_IRS = 6;
		public static final short AmEnglish_WB = 7;
		public static final short AmEnglish_SWB = 8;
		public static final short TTA_2013_1_NB = 9;
		public static final short TTA_2013_1_WB = 10;
		public static final short TTA_2013_1_SWB = 11;
		public static final short Japanese_NB_f1s1_m1s1_6s = 12;
		public static final short Japanese_NB_IRS_f1s1_m1s1_6s = 13;
		public static final short Japanese_WB_f1s1_m1s1_6s = 14;
		public static final short Japanese_SWB_f1s1_m1s1_6s = 15;
		public static final short German_NB_m2s1_f1s1_6s = 16;
		public static final short German_NB_IRS_m2s1_f1s1_6s = 17;
		public static final short German_WB_m2s1_f1s1_6s = 18;
		public static final short German_SWB_m2s1_f1s1_6s = 19;
		public static final short Korean_NB_f1s18_m1s18_6s = 20;
		public static final short Korean_WB_f1s18_m1s18_6s = 21;
		public static final short Korean_SWB_f1s18_m1s18_6s = 22;
		public static final short BrEnglish_NB_f1s4_m1s3_6s = 23;
		public static final short BrEnglish_NB_IRS_f1s4_m1s3_6s = 24;
		public static final short BrEnglish_WB_f1s4_m1s3_6s = 25;
		public static final short BrEnglish_SWB_f1s4_m1s3_6s = 26;
	}
	
	/**
	 * Each enum's ordinal follows its declaration order, so inserting or reordering entries
	 * changes every ordinal after that point.
	 */
	public enum ENM_EVENT_Type
	{
		AUDIORECORD,
		AUDIOPLAY,
		ADB,
	};
	public enum ENM_EVENT_AUDIORECORD_STEP_Type
	{
		INIT,
		START,
		STOP,
	};
	public enum ENM_EVENT_AUDIOPLAY_STEP_Type
	{
		INIT,
		START,
		STOP,
		PAUSE,
		RESUME,
		RESET,
	};
	public enum ENM_EVENT_RESULT_Type
	{
		SUCCESS,
		FAIL,
	}
	/**
	 * NONE is declared first, so it has ordinal 0; the failure reasons follow it.
	 */
	public enum ENM_AUDIORECORD_REASON_Type
	{
		NONE,
		RECORDER_INIT_FAIL,
		RECORDER_START_FAIL,
		FILE_CREATE_FAIL,
		FILE_WRITE_FAIL,
		RECORDER_STOP_FAIL,
	};
	public enum ENM_AUDIORECORD_STATE_Type
	{
		INITIALIZING,
		READY,
		RECORDING,
		ERROR,
		STOPPED,
	};
	public enum ENM_AUDIOPLAY_REASON_Type
	{
		NONE,
		PLAYER_INIT_FAIL,
		PLAYER_START_FAIL,
		FILE_NOT_FOUND,
	}
}
