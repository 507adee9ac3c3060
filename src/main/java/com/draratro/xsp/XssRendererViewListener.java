/*
 * Callbacks through which the renderer reports page loading, renderer readiness, end of music,
 * finalize completion, and errors whose type is one of the renderer's R_ERROR names.
 */
package com.draratro.xsp;

public interface XssRendererViewListener {

	//エンジン初期化完了後に呼び出される(index.htmlファイルの読み込みを表しているのであり、レシフと写真の読み込み完了を表すものではないことに注意)
	public void onPrepareFinished();
	
	//　HTMLレンダリングエラー 
	public void onPrepareError();
	
	// エラー発生 <STRONG>※処理中にエラーが発生した時は、各機能を停止しなければならない</STRONG> 
	public void onError(String type, String message);
	
	//　レンダラー準備完了
	public void onRendererReady();
	
	//楽曲再生終了時に呼ばれる
	public void onMusicFinished();
 
	// Finalize処理完了
	public void onFinalizeFinished();
}
