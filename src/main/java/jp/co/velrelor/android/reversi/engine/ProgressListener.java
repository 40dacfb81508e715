package jp.co.velrelor.android.reversi.engine;

/**
 * Receives the progress of a computer player's search.
 */
public interface ProgressListener {

	/**
	 * Called after each root move has been searched.
	 * 
	 * @param start Start of the progress range (0).
	 * @param end End of the progress range (100).
	 * @param current 1-based index of the root move just searched.
	 * @param max Number of root moves.
	 * @param progress current * 100 / max.
	 */
	void onProgress(int start, int end, int current, int max, int progress);
}
