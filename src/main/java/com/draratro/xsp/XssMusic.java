/*
 * Wraps one MediaPlayer for a single music file: open() creates and prepares it, play(), pause()
 * and seek() drive it, and close() releases it. The renderer supplies the completion and error
 * listeners and also registers this object with the page as "xssMusic". getCurrentTimeMs() smooths
 * the player's position using state carried between calls. A run therefore goes open(), play(),
 * repeated polling, and close() last.
 */
package com.draratro.xsp;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * 音楽再生機能
 */
public class XssMusic {
	//ログ機能用定義
	final private static boolean DEBUG = false;
	final private static String TAG = "[Music-Slideshow] XssMusic";

	//メンバ変数群
	private MediaPlayer mMediaPlayer = null;		//MediaPlayer クラスインスタンス
	private MediaPlayer.OnCompletionListener mCompletionListener;		//再生終了イベントリスナー
	private MediaPlayer.OnErrorListener mErrorListener;					//再生エラーイベントリスナー
	/**
	 * Raw player position from the previous poll while playing; getCurrentTimeMs compares against
	 * it to detect a position that has not advanced.
	 */
	private int mLastCurrentPos = 0;		//前回の現在時刻(msec)
	private int mLastPos = 0;				//前回の現在再生ポジション(msec)
	/**
	 * Wall-clock time of the previous poll; with mLastPos it extrapolates the position while the
	 * player's value is stalled.
	 */
	private long mLastTime = 0;				//前回処理時刻(msec)
	private int mDuration = 0;				//楽曲の総再生時間(msec)

	private long mFpsTime = 0;			//直前1秒以内のフレーム処理回数測定用開始時刻
	private int mFpsCount = 0;			//フレーム処理回数カウンタ

	//-------------------------------------------------
	/**
	 * コンストラクタ
	 * @param completionListener 再生終了イベントリスナー
	 * @param errorListener 再生エラーイベントリスナー
	 */
    public XssMusic(MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
    	mCompletionListener = completionListener;
    	mErrorListener = errorListener;
    }

	//-------------------------------------------------
	/**
	 * 楽曲読み込み
	 * @param musicUrl 楽曲ファイル
	 * @return 読み込み可否
	 */
    public boolean open(String musicUrl) {
    	// Reset so that a failed open leaves the duration at 0 and the smoothed clock starts again
    	// from 0.
    	mDuration = 0;
   		mLastPos = 0;
    	mMediaPlayer = new MediaPlayer();
    	mMediaPlayer.setOnCompletionListener(mCompletionListener);
    	mMediaPlayer.setOnErrorListener(mErrorListener);
    	try {
	    	mMediaPlayer.setDataSource(musicUrl);
			// prepare() is synchronous, so the duration read below is available once it returns.
			// On any exception the player is released and the error listener is called directly,
			// which makes the renderer report a music load error, and the method returns false.
			mMediaPlayer.prepare();
    	} catch (Exception exception) {
			Log.w(TAG, "exception opening " + musicUrl);
			close();
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return false;
		}
    	mDuration = mMediaPlayer.getDuration();
        return true;
    }

	//-------------------------------------------------
    /**
     * MediaPlayerインスタンス開放処理
     */
    public void close() {
    	if (mMediaPlayer != null) {
        	mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

	//-------------------------------------------------
    /**
     * 再生
     */
    public void play() {
    	if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
    		// Zeroing mLastCurrentPos makes the first poll after start take the player's own
    		// position, because the extrapolation branch needs a position above 0 equal to this
    		// value. mLastPos is kept, so the clamp below still applies.
    		mLastCurrentPos = 0;
    		mLastTime = 0;
    		mFpsTime = 0;
    		mFpsCount = 0;
        	mMediaPlayer.start();
    	}
    }

	//-------------------------------------------------
    /**
     * 一時停止
     */
    public void pause() {
    	if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
        	mMediaPlayer.pause();
        }
    }

	//-------------------------------------------------
    /**
     * シーク
     * @param timeMs シーク時間(msec)
     */
    public void seek(int timeMs) {
		if (mMediaPlayer != null) {
			// The seek position becomes the last reported one, so getCurrentTimeMs neither holds
			// the earlier, larger position after a seek back nor reports the old one while paused.
			mMediaPlayer.seekTo(timeMs);
			mLastPos = timeMs;
		}
    }

	//-------------------------------------------------
    /**
     * 現在再生ポジション取得
     * @return 再生ボジション(msec)
     */
    public int getCurrentTimeMs() {
    	int timeMs = 0;
    	if (mMediaPlayer != null) {
    		//現在時刻を取得する
    		timeMs = mMediaPlayer.getCurrentPosition();
    		long currentTime = System.currentTimeMillis();

    		// Stalled reading, where the player returned the same value as on the last poll.
    		// Example: the last result was 5000 at time T and the player still reads 5000 at T+40
    		// while playing, so the result is 5040; at T+80 it still reads 5000, so the result is
    		// 5080.
    		if (timeMs > 0 && mDuration > 0 && timeMs < mDuration && timeMs == mLastCurrentPos) {
    			//前回取得時と現在時刻が同じ場合には、まだ用意されていない可能性も高いので
    			//混乱を避けるため、前回ポジションと処理経過時間から再生ポジションを計算する
    			if (mMediaPlayer.isPlaying()) {
	    			int timePassedMs = (int)(currentTime - mLastTime);
	    			timeMs = mLastPos + timePassedMs;
    			} else {
    				timeMs = mLastPos;
    			}
    		} else {
    			if (mMediaPlayer.isPlaying()) {
                	mLastCurrentPos = timeMs;
    				// While playing, the reported time does not go below the previous result. If
    				// the player reports 5060 after 5080 was returned, 5080 is returned again.
    				if (timeMs > 0 && timeMs < mLastPos) {
    					//前回の位置よりも戻ってしまった ⇒ 前回の位置に置き換える
    					timeMs = mLastPos;
    				}
	    		} else {
    				//前回の位置に置き換える
    				timeMs = mLastPos;
    			}
			}
    		// Stored as the basis for the next extrapolation and clamp.
    		mLastPos = timeMs;
    		mLastTime = currentTime;

    		// mFpsCount counts polls inside a window that restarts once more than 1000 ms have
    		// passed since it began.
    		if (mFpsTime == 0) {
    			//初回
    			mFpsTime = currentTime;
    			mFpsCount = 0;
    		} else {
    			if ((currentTime - mFpsTime) > 1000) {
    				//経過時間が1秒を越えたのでカウンタをクリアする
    				mFpsTime = currentTime;
    				mFpsCount = 0;
    			} else {
    				//フレーム処理数を +1 する
    				mFpsCount++;
    			}
    		}
    	}
    	return timeMs;
    }

	//-------------------------------------------------
    /**
     * 楽曲の総再生時間(msec)取得
     * @return 楽曲の総再生時間(msec)
     */
    public int getDurationMs() {
    	// Read from the player on every call rather than from mDuration, and 0 after close().
    	return (mMediaPlayer != null ? mMediaPlayer.getDuration() : 0);
    }
}
