/*
 * Drives a slideshow engine that runs as JavaScript inside a WebView, while the music plays
 * natively. The constructor wires an XssMusic player and an inner bridge object into the page as
 * "xssMusic" and "xssJsObject". prepare() loads the local page, postInitialize() reads the
 * last-image blocks from the recipe and sends the initialize command, and the other post methods
 * send play, pause, size, log and finalize commands as javascript: URLs. Replies arrive through
 * XssJsObject.onMessage and are forwarded to the listener. mLock and mInitFlag let postFinalize
 * wait until a pending initialization has either become ready or failed.
 */
package com.draratro.xsp;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class XssRendererView {

	//ログ出力用定義
	private final static boolean DEBUG = false;
	private final static String TAG = "[Music-Slideshow] XssRendererView";
	
	//同期化ロック用クラス
	private Object mLock = new Object();
	/**
	 * Set in postInitialize once the recipe has been read. It is cleared, with notifyAll, when the
	 * page reports ready or an error, or when the player reports an error. It is guarded by mLock.
	 */
	private boolean mInitFlag = false; //Flag that means now initialing.
	
	//メンバ変数
	
	private WebView mWebView;
	
	private XssRendererViewListener mRendererViewListener;	//WebViewイベントリスナー
	private XssMusic mMusic;									//音楽機能クラスインスタンス
    /**
     * Bridge object the page calls back into. It shares mLock, mInitFlag and the listener with
     * this class.
     */
    private XssJsObject mJsObject;

	//index.htmlファイルURL定義	
    private static final String INDEX_HTML_URL = "file:///android_asset/index_android.html";
	
	//JavaScriptメッセージ定義
    //　JavaScript→Java 通知メッセージ
    private static final String R_STATUS_RENDERER_READY		= "status_renderer_ready";			//js レンダラー準備完了通知
    private static final String R_STATUS_MUSIC_FINISHED		= "status_music_finished";			//js 音楽再生終了通知
    private static final String R_STATUS_FINALIZE_FINISHED	= "status_finalize_finished";		//js 終了処理終了通知
    /**
     * The error names are public so listeners can compare them with the type passed to onError.
     * The page may send any of them; this class itself raises only the load_music, load_recipe and
     * recipe_format errors.
     */
    public static final String R_ERROR_UNEXPECTED			= "error_unexpected";				//js 想定外エラー
    public static final String R_ERROR_LOAD_PHOTO			= "error_load_photo";				//js 写真読み込みエラー
    public static final String R_ERROR_RECIPE_FORMAT		= "error_recipe_format";			//js レシピファイル解析失敗エラー
    public static final String R_ERROR_LOAD_RECIPE			= "error_load_recipe";				//js レシピファイル読み込みエラー
    public static final String R_ERROR_LOAD_MUSIC			= "error_load_music";				//js 音楽ファイル読み込みエラー
    /**
     * Preload start and end are accepted and ignored by onMessage.
     */
    private static final String R_STATUS_PRELOAD_START		= "status_preload_start";
    private static final String R_STATUS_PRELOAD_END		= "status_preload_end";

    
    // Java→JavaScript 通知メッセージ
    private static final String S_STATUS_SIZE_CHANGED		= "status:sizeChanged";				//js サイズ変更通知
    /**
     * Each command becomes the first argument of the page's MSS.globals.getMessage, with its data
     * as the second argument.
     */
    private static final String S_COMMAND_INITIALIZE		= "command:initialize";				//js 初期化コンマンド
    private static final String S_COMMAND_FINALIZE			= "command:finalize";				//js 終了処理コマンド
    private static final String S_COMMAND_LOG				= "command:log";					//js ログ出力コマンド
    
    //音楽再生コマンド
    private static final String S_COMMAND_PLAY				= "command:play";
    private static final String S_COMMAND_PAUSE				= "command:pause";

    //ビットマップ描画画面DPI強制設定有無
	private boolean mForceDpiSetting = false; //ビットマップ送信画面DPI強制設定有無
	/**
	 * These values are used only when mForceDpiSetting is true. Sent sizes are then multiplied by
	 * mSpecifiedDpi / mExactDpi, so with these defaults 1080 becomes 720.
	 */
	private int mExactDpi = 480; //正式な画面のDPI
	private int mSpecifiedDpi = 320;	//強制設定DPI
	
	//最終使用画像設定リスト
	private ArrayList<LastImageIndexBlock> mLastImageIndexBlockArray = new ArrayList<LastImageIndexBlock>();		

	//画像ロード状況通知機構追加	
	private boolean ENABLE_JS_ON_PAGE_FINISHED = true;

	//-------------------------------------------------
	/**
	 * コンストラクタ
	 * @param webView WebViewインスタンス
	 * @param rendererViewListener イベントリスナー
	 */
    public XssRendererView(WebView webView, XssRendererViewListener rendererViewListener) 
    {
    	//メンバの実体取得
    	mWebView = webView;
    	mRendererViewListener = rendererViewListener;
    	
    	//音楽機能インスタンス作成
    	mMusic = new XssMusic(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
                // 再生終了の通知
                if (DEBUG) Log.d(TAG, "---- onCompletion() send postPause()");
                // On a natural end, the page is told to pause before the listener learns that the
                // music finished. The page can also report status_music_finished itself, which
                // reaches the same listener method.
                postPause();
                mRendererViewListener.onMusicFinished();
			}
		}, new MediaPlayer.OnErrorListener() {
			// エラー(EVENT)を受け取るリスナー
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				String data = "MEDIA_ERROR: what = " + what + ", extra = " + extra;
				Log.w(TAG, "onError: " + data);
				// Clearing the flag releases a postFinalize that is waiting on an initialization
				// that can no longer complete. This listener also runs when XssMusic.open fails.
				synchronized (mLock) {
					mInitFlag = false;
					mLock.notifyAll();
				}
				mRendererViewListener.onError(R_ERROR_LOAD_MUSIC, "");
				// Returning false makes MediaPlayer go on to call the completion listener for
				// errors it raises itself, so the page is paused and onMusicFinished follows.
				return false;
			}
		});
    	
    	//JavaScriptインターフェース⇔XssRendererView クラスを繋げるJavaScriptオブジェクトを作成
		mJsObject = new XssJsObject(mRendererViewListener);
		
        //、WebViewの設定を行う
		WebSettings webSettings = mWebView.getSettings();
		// JavaScript is needed both by the engine page and by the javascript: URLs that
		// postMessage loads.
		webSettings.setJavaScriptEnabled(true); //JavaScriptを有効にする
		
  		// Both names are registered before prepare() loads the page, because interface objects
  		// become visible to the page on its next load.
  		mWebView.addJavascriptInterface(mMusic,"xssMusic"); // 音楽再生制御クラスJavaScriptインターフェースオブジェクトを作成
  		mWebView.addJavascriptInterface(mJsObject, "xssJsObject"); // XssRendererView クラスを繋げるJavaScriptオブジェクトを作成
  		
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); //スクロールバーをコンテンツ領域内に重ねて表示する
        mWebView.setVerticalScrollBarEnabled(false);	//垂直方向のスクロールバーを無効
        mWebView.setHorizontalScrollBarEnabled(false);	//水平方向のスクロールバーを無効
        mWebView.setBackgroundColor(Color.BLACK);		//背景色を黒にする
    }   

    //---------------------------------------------------------------------------------------
	/**
	 * ビットマップ送信画面DPI強制指定
	 * @param forceDpiSetting
	 * @param specifiedDpi
	 * @param exactDpi
	 */
    public void setForceDpiSetting(boolean forceDpiSetting, int specifiedDpi, int exactDpi){
    	// Applies to sizes sent by later postInitialize and postSizeChanged calls.
    	mForceDpiSetting = forceDpiSetting;
    	mSpecifiedDpi = specifiedDpi;
    	mExactDpi = exactDpi;
    }

	//---------------------------------------------------------------------------------------
    /**
     * エンジン実行パラメータ設定処理(index.htmlのローダー指定処理＋イベント指示処理)
     */
    public void prepare() {
    	
    	//index_android.htmlの読み込みとWebViewのコントロールを設定
    	mWebView.setWebViewClient(new WebViewClient() {
    		//　WebViewのレンダリング完了時に呼ばれるコールバック. レンダリング処理完了後に呼ばれる
        	@Override
	        public void onPageFinished(WebView view, String url) {
        		if (DEBUG) Log.d(TAG, "onPageFinished: "+url); //処理ログ出力
        		// With ENABLE_JS_ON_PAGE_FINISHED true, readiness is reported by the page calling
        		// xssJsObject.onPageFinished instead, so this callback only logs.
        		if (!ENABLE_JS_ON_PAGE_FINISHED) {
        			mRendererViewListener.onPrepareFinished();
        		}
	        }
	        
    		//　WebViewのエラー時に呼ばれるコールバック
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	if (DEBUG) Log.w(TAG, "onReceivedError: " + failingUrl + ", errorCode = " + errorCode + ", description = " + description); //エラー出力
	            String summary = "ERROR(" + errorCode + "): " + failingUrl + "\n" + description;
	            // The failed page is replaced with a plain-text description of the error before
	            // the listener is told.
	            view.loadData(summary, "text/plain", "utf-8");
	            mRendererViewListener.onPrepareError();
	        }
    	});

    	// Loading is asynchronous; the outcome comes back through onPrepareFinished or
    	// onPrepareError.
    	mWebView.loadUrl(INDEX_HTML_URL); //ローカルアセットの index_android.htmlを読み込む
    }

	//---------------------------------------------------------------------------------------
    /**
     * 初期化処理
     * @param recipeUrl レシピファイルパス
     * @param viewWidth 横幅
     * @param viewHeight 縦幅
     * @param fps フレームレート
     */
    public void postInitialize(
    		String recipeUrl, 
    		int viewWidth, 
    		int viewHeight, 
    		int fps)
    {
        if (DEBUG) Log.d(TAG, "postInitialize()");
        
        //テーブルクリア
        mLastImageIndexBlockArray.clear();

        //レシピから最終使用画像インデックスのリストを作成
        boolean bLoadLastImageIndexBlocks = false;
        // Only last_image_index_block elements are read here. They are kept in document order, and
        // getLastImageIndex expects that order to be ascending by time.
        try {
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            Document doc = builder.parse(new File(recipeUrl));
        
            NodeList lastImageIndexBlockList = doc.getElementsByTagName("last_image_index_block");
            for (int i = 0; i < lastImageIndexBlockList.getLength(); i++){
               	// Each block needs a time, parsed as a double and truncated, and an integer index.
               	// A missing attribute or a bad number falls into the generic catch and is reported
               	// as a format error.
               	NamedNodeMap attributes = lastImageIndexBlockList.item(i).getAttributes();
                //開始時間と
                int time = (int)(Double.parseDouble(attributes.getNamedItem("time").getNodeValue()));
                //画像インデックスを取得してリストに追加する。
                int index = Integer.parseInt(attributes.getNamedItem("index").getNodeValue());
                    
                LastImageIndexBlock lastImageIndexBlock = new LastImageIndexBlock(time, index);
                mLastImageIndexBlockArray.add(lastImageIndexBlock);
            }
            // Reached only if every block parsed. After a failure, any blocks read so far stay in
            // the list and no command is sent.
            bLoadLastImageIndexBlocks = true;
        }
        catch (IOException ex) {
            // IOException is caught before the general case. An unreadable file is therefore a
            // load error, while everything else, including SAX and parser configuration failures,
            // is a format error.
            mRendererViewListener.onError(R_ERROR_LOAD_RECIPE, "");
            Log.w(TAG, "error_load_recipe", ex);
        }
        catch (Exception ex){
            mRendererViewListener.onError(R_ERROR_RECIPE_FORMAT, "");
            Log.w(TAG, "error_recipe_format", ex);
        }
        
    	//ViewサイズからDPI処理を踏まえたサイズを設定
	    if (bLoadLastImageIndexBlocks == true) {

	    	synchronized(mLock) {
	    		// The flag is set before the command is sent, so a postFinalize that comes
	    		// afterwards sees the pending initialization.
	    		mInitFlag = true;
	    	}
	    	
	    	//URLを送るときのパスを作成
	    	String data = recipeUrl + ":";
	        // Compound assignment with a float factor truncates back to int: 1080 x 1920 with
	        // 320/480 becomes 720 x 1280.
	        if (mForceDpiSetting) {
	            viewWidth *= (float)mSpecifiedDpi / (float)mExactDpi;
	            viewHeight *= (float)mSpecifiedDpi / (float)mExactDpi;
	        }
	        data += viewWidth + ":";
	        data += viewHeight + ":";
	        // The data has the form recipePath:width:height:fps, for example
	        // recipe.xml:720:1280:30.
	        data += fps;
	        postMessage(S_COMMAND_INITIALIZE, data, mWebView); //JavaScriptにメッセージを送る
		}
    }

	//---------------------------------------------------------------------------------------
    /**
     * 終了処理
     */
    public void postFinalize() {
        if (DEBUG) Log.d(TAG, "postFinalize()");

        synchronized(mLock) {
        	try {
        		// Waits while an initialization is pending. Renderer ready, an error message from
        		// the page or a player error wakes it. If postInitialize never set the flag, this
        		// returns at once, and an interrupt ends the wait with finalization carried on.
        		while (mInitFlag == true) {
                	if (DEBUG) Log.d(TAG, "+++++ finalize waiting for renderer ready start");
        			mLock.wait();
                	if (DEBUG) Log.d(TAG, "+++++ finalize waiting for renderer ready end");
        		}
        	} catch (Exception exception) {
            	if (DEBUG) Log.d(TAG, "+++++ finalize waiting for renderer ready end with exception");
        	}
        } 
		// Any page load still in progress is stopped before the finalize command is sent.
		// Completion is reported through onFinalizeFinished when the page sends
		// status_finalize_finished.
		mWebView.stopLoading();

        postMessage(S_COMMAND_FINALIZE);

        if (DEBUG) Log.d(TAG, "postFinalize() finished");
    }

	//---------------------------------------------------------------------------------------
    /**
     * 画面サイズ更新処理
     * @param viewWidth 画面サイズ(幅) 
     * @param viewHeight 画面サイズ(高さ)
     */
    public void postSizeChanged(int viewWidth, int viewHeight) {
        if (DEBUG) Log.d(TAG, "postSizeChanged()");

        String data = "";
        // Same scaling as in postInitialize; the data has the form width:height.
        if (mForceDpiSetting){
        	if (DEBUG) Log.d(TAG, "putting bitmap DPI = " + mSpecifiedDpi + "(display DPI = " + mExactDpi + ")");
        	viewWidth *= (float)mSpecifiedDpi / (float)mExactDpi;
        	viewHeight *= (float)mSpecifiedDpi / (float)mExactDpi;
   		}
        data += viewWidth + ":";
        data += viewHeight;
       	postMessage(S_STATUS_SIZE_CHANGED, data);
    }

	//---------------------------------------------------------------------------------------
    /**
     * WebViewのJavaScriptに対して再生コマンドを送る
     */
    public void postPlay() {
        if (DEBUG) Log.d(TAG, "postPlay()");
        // Only a command to the page is sent; nothing here calls mMusic.play().
        postMessage(S_COMMAND_PLAY); //JavaScriptへのコマンド送信
    }

	//---------------------------------------------------------------------------------------
    /**
     * WebViewのJavaScriptに対して一時停止コマンドを送る
     */
    public void postPause() {
        if (DEBUG) Log.d(TAG, "postPause()");
        postMessage(S_COMMAND_PAUSE); //JavaScriptへのコマンド送信
    }

	//---------------------------------------------------------------------------------------
    /**
     * WebViewのJavaScriptに対してログ出力コマンドを送る
     */
    public void postLog(String str) {
    	if (DEBUG) Log.d(TAG, "recive: " + str); //ログ出力
        postMessage(S_COMMAND_LOG, str); //JavaScriptへのコマンド送信
    }

	//---------------------------------------------------------------------------------------
    /**
     * 最終使用画像のインデックス値を返します。
     * @return インデックス値 (-1 = リソースなし)
     */
    public int getLastImageIndex() {
    	// Returns the index of the last block whose time is strictly below the current playback
    	// time, or -1 when there is none.
    	int lastImageIndex = -1; //最終画像インデックスをリセット(オールクリア)
    	int time = mMusic.getCurrentTimeMs(); //経過時間(msec)を取得する
    	if (mLastImageIndexBlockArray.size() > 0) {
	    	int i = 0;
	    	// Blocks must be in ascending time order. With blocks (0, 2) and (5000, 7): at 6000 ms
	    	// the scan stops at i = 2 and returns 7; at exactly 5000 it stops at i = 1 and returns
	    	// 2; at 0 it passes no block and returns -1.
	    	while (i < mLastImageIndexBlockArray.size() && time > mLastImageIndexBlockArray.get(i).time) {
	    		i++;
	    	}
	    	if (i > 0) {
	    		lastImageIndex = mLastImageIndexBlockArray.get(i - 1).index;
	    	} else {
	    		lastImageIndex = -1; //最終画像インデックスをリセット(オールクリア)
	    	}
    	}
    	// Logged at verbose level on every call, even with DEBUG off.
    	Log.v(TAG, "time: " + time + ", lastImageIndex: " + lastImageIndex);
        return lastImageIndex;
    }

	//---------------------------------------------------------------------------------------
	/**
	 * JavaScript呼び出しで使用する(クラス内利用)
	 * @param message
	 * @param data
	 */
    private void postMessage(String message, String data, WebView webView) {
        //データ内の引用符でJavaScript文字列が壊れないようにエスケープする
        String escapedData = (data != null) ? data.replace("\\", "\\\\").replace("'", "\\'") : null;
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again; a'b becomes a\'b inside the single-quoted argument. message is inserted
        // as is, and null data becomes the text null.
        webView.loadUrl("javascript: MSS.globals.getMessage('" + message + "', '" + escapedData + "');");
    }

	//---------------------------------------------------------------------------------------
	/**
	 * postプロトコルメッセージ出力
	 * @param message
	 * @param data
	 */
    private void postMessage(String message, String data) {
       	postMessage(message, data, mWebView);
    }

	//---------------------------------------------------------------------------------------
	/**
	 * postプロトコルメッセージ出力
	 * @param message
	 */
    private void postMessage(String message) {
       	// Commands without data send an empty second argument.
       	postMessage(message, "", mWebView);
    }

	//-------------------------------------------------
    /**
     * 最終画像開始時間インデックス保持用
     */
    static class LastImageIndexBlock {
		/**
		 * time is in milliseconds, truncated from the recipe. index is what getLastImageIndex
		 * returns once playback has passed time.
		 */
		public int time;
		public int index;
        public LastImageIndexBlock(int _time, int _index) {
        	time = _time;
        	index = _index;
        }
    }

		
	//-------------------------------------------------
    /**
     * JavaScriptインターフェース⇔XssRendererView クラスを繋げるJavaScriptオブジェクトクラス
     */
    class XssJsObject {
    	//メンバ定義
    	final private static String TAG = "[Music-Slideshow] XssJsObject";
    	/**
    	 * Same listener instance as the outer class uses.
    	 */
    	private XssRendererViewListener mRendererViewListener;

		//-------------------------------------------------
        /**
         * コンストラクタ
         * @param rendererViewListener イベントリスナー
         */
    	public XssJsObject(XssRendererViewListener rendererViewListener) {
        	mRendererViewListener = rendererViewListener;
    	}

    	//-------------------------------------------------
    	/**
    	 * JavaScript側からのログ出力(処理なし)
    	 * @param str ログ文字列
    	 */
		public void log(String str) {
		}

		//-------------------------------------------------
    	/**
    	 * WebViewの読み込み完了時に通知を行う(※ただし、ENABLE_JS_ON_PAGE_FINISHEDに依存)
    	 */
    	public void onPageFinished() {
    		// Counterpart of the WebViewClient path in prepare(). ENABLE_JS_ON_PAGE_FINISHED
    		// chooses which of the two reports onPrepareFinished.
    		if (ENABLE_JS_ON_PAGE_FINISHED) {
    			mRendererViewListener.onPrepareFinished();
    		}
    	}

    	//-------------------------------------------------
    	/**
    	 * JavaScript側からのメッセージを受け取る
    	 * @param command	コマンド
    	 * @param param		パラメータ
    	 */
    	public void onMessage(String command, String param) {
    		// Called by the page through the bridge. command must not be null, since equals is
    		// called on it.
    		if (command.equals(R_STATUS_RENDERER_READY)) {
    			// Ready releases a waiting postFinalize before the listener is told.
    			synchronized (mLock) {
    				mInitFlag = false;
    				mLock.notifyAll();
    			}
    			mRendererViewListener.onRendererReady();
    		} else if (command.equals(R_STATUS_MUSIC_FINISHED)) {
    			mRendererViewListener.onMusicFinished();
    		} else if (command.equals(R_STATUS_FINALIZE_FINISHED)) {
    			mRendererViewListener.onFinalizeFinished();
    		} else if (command.equals(R_STATUS_PRELOAD_START) || command.equals(R_STATUS_PRELOAD_END)) {
    			//処理なし
    		} else if (command.equals(R_ERROR_UNEXPECTED) ||
    				command.equals(R_ERROR_RECIPE_FORMAT) ||
    				command.equals(R_ERROR_LOAD_RECIPE) ||
    				command.equals(R_ERROR_LOAD_PHOTO) ||
    				command.equals(R_ERROR_LOAD_MUSIC)) {
        		// Every error from the page also clears the pending initialization. The command
        		// itself is then passed as the error type and param as the message.
        		synchronized (mLock) {
        			mInitFlag = false;
        			mLock.notifyAll();
        		}
   				mRendererViewListener.onError(command, param);
    		} else {
    			// Unknown commands are only logged; the listener is not called.
    			Log.w(TAG, "unknown message in onMessage");
    			//不明なコマンドのため処理なし
    		}
    	}
	}
}
