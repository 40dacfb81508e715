package jp.co.velrelor.android.reversi.free;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.concurrent.Semaphore;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.co.velrelor.android.reversi.engine.Board;
import jp.co.velrelor.android.reversi.engine.ComputerPlayer;
import jp.co.velrelor.android.reversi.engine.HumanPlayer;
import jp.co.velrelor.android.reversi.engine.Player;
import jp.co.velrelor.android.reversi.engine.ProgressListener;

/**
 * Screen that runs one game. Timed work (waits, animations, computer thinking, undo, pass, game
 * end) runs as AsyncTasks that hold taskLock while they work. Their UI callbacks act only while
 * stopped is false and the board they captured is still the current one. Calls that need newer
 * APIs are guarded by SDK_INT checks.
 */
@SuppressLint("NewApi")
public class GameActivity extends FragmentActivity {

	/**
	 * Shared by every game task, so board changes and animation steps from different tasks never
	 * interleave.
	 */
	private final Object taskLock = new Object();

	private boolean firstResume = false;
	private boolean restoredFromState = false;

	// The game is stopped if back button is hit, etc.
	private volatile boolean stopped = false;

	// Waiting for human input (touch screen) 
	private volatile boolean humanTurnPending = false;

	// 0: none, 1: new game, 2: go back, 3: undo, 4: hint
	private volatile int dialogType = 0;

	private String blackPlayerId;
	private String whitePlayerId;
	private Player blackPlayer;
	private Player whitePlayer;

	private Board board;

	/**
	 * True only while the current game will be saved to the rating record. Undo, hint and saving
	 * the result all clear it.
	 */
	private boolean scoreSaving = false;

	private SoundPool soundPool = null;

	private int sePutStone = 0;

	private int sePutStoneCorner = 0;

	private int sePass = 0;

	private int seRevolution = 0;

	private int seUndo = 0;

	private int seGameEndBell = 0;

	private int seGameEndClap = 0;

	private int seGameEndAaah = 0;

	private PublisherAdView rectangleAdView = null;

	private boolean rectangleAdLoaded = false;

	private RewardedVideoAd rewardedVideoAd = null;

	private boolean rewardedVideoReady = false;

	private boolean rewardGranted = false;

	// 0: none, 1: undo, 2: hint
	private int pendingRewardAction = 0;

	private GameFeatAppController gameFeatController = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.game);

		// First onResume()
		firstResume = true;
		restoredFromState = false;

		// Set volume control 
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Advertisement
		if (AdManager.isAdEnabled()) {
			// Banner ad
			PublisherAdView adView = findViewById(R.id.publisherAdView);
			PublisherAdRequest request = AdManager.createAdRequest();
			adView.loadAd(request);

			// Rectangle ad
			this.rectangleAdView = findViewById(R.id.rectangleAdView);
			this.rectangleAdView.setVisibility(View.GONE);
			this.rectangleAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					rectangleAdLoaded = true;
				}
				@Override
				public void onAdFailedToLoad(int errorCode) {
					rectangleAdLoaded = false;
				}
			});
			loadRectangleAd();
		}

		// Rewarded video ad
		try {
			this.rewardedVideoReady = false;
			this.rewardGranted = false;
			this.pendingRewardAction = 0;
			// On any failure rewardedVideoAd stays null. Every use checks for null and falls back
			// to running undo or hint directly.
			this.rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
			this.rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
				@Override
				public void onRewardedVideoAdLoaded() {
					rewardedVideoReady = true;
				}
				@Override
				public void onRewardedVideoAdOpened() {
				}
				@Override
				public void onRewardedVideoStarted() {
				}
				@Override
				public void onRewardedVideoAdClosed() {
					// Closing the video, with or without a reward, triggers a request for the next
					// ad.
					rewardedVideoReady = false;
					// load next ad
					loadRewardedAd();
				}
				@Override
				public void onRewarded(RewardItem reward) {
					// This only records the reward. The action runs later, in continueTurn(true),
					// when the activity resumes.
					rewardGranted = true;
				}
				@Override
				public void onRewardedVideoAdLeftApplication() {
				}
				@Override
				public void onRewardedVideoAdFailedToLoad(int errorCode) {
					rewardedVideoReady = false;
				}
				@Override
				public void onRewardedVideoCompleted() {
				}
			});
			loadRewardedAd();
		} catch (Exception e) {
			Log.e("onCreate", "failed to init rewardedVideoAd", e);
			rewardedVideoAd = null;
		}

		// GameFeat icon ad 
		try {
			GameFeatIconView iconView1 = findViewById(R.id.gameGFView_icon1);
			GameFeatIconView iconView2 = findViewById(R.id.gameGFView_icon2);
			GameFeatIconView iconView3 = findViewById(R.id.gameGFView_icon3);
			GameFeatIconView iconView4 = findViewById(R.id.gameGFView_icon4);
			Utils.setupIconView(iconView1);
			Utils.setupIconView(iconView2);
			Utils.setupIconView(iconView3);
			Utils.setupIconView(iconView4);

			iconView1.setVisibility(View.GONE);
			iconView2.setVisibility(View.GONE);
			iconView3.setVisibility(View.GONE);
			iconView4.setVisibility(View.GONE);

			if ("1".equals(getString(R.string.ad_gamefeat_enabled))) {
				Point displaySize = Utils.getDisplaySize(this);
				float density = getResources().getDisplayMetrics().density;
				// This is the number of icons that fit beside the content: width in dp, minus 340,
				// divided by 50, truncated. For example, 480 dp gives (480 - 340) / 50 = 2.8,
				// which is 2 icons, and 360 dp gives 0.4, which is none.
				int iconCount = (int)((displaySize.x / density - 340.0f) / 50.0f);

				if (iconCount > 0) {
					this.gameFeatController = new GameFeatAppController();
					this.gameFeatController.init(this);
					this.gameFeatController.setIconTextDisplay(true);

					iconView1.setVisibility(View.VISIBLE);
					iconView1.addLoader(this.gameFeatController);

					// The third and fourth icons are checked only when there is room for a second
					// one.
					if (iconCount > 1) {
						iconView2.setVisibility(View.VISIBLE);
						iconView2.addLoader(this.gameFeatController);

						if (iconCount > 2) {
							iconView3.setVisibility(View.VISIBLE);
							iconView3.addLoader(this.gameFeatController);
						}

						if (iconCount > 3) {
							iconView4.setVisibility(View.VISIBLE);
							iconView4.addLoader(this.gameFeatController);
						}
					}
				}

			}
		} catch (Exception e) {
			Log.e("onCreate", "failed to init GameFeat", e);
			this.gameFeatController = null;
		}

		setupButtons();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);

		// onRestoreInstanceState runs after onCreate and before the first onResume. The flag set
		// here chooses between restoring and starting fresh in that onResume.
		this.restoredFromState = false;

		// The key is false unless onSaveInstanceState reached its last line, so a partly written
		// bundle is not used.
		if (savedInstanceState.getBoolean("restorable")) {
			Context appContext = getApplicationContext();

			// Board
			Board savedBoard = new Board(
					savedInstanceState.getInt("board.size"),
					savedInstanceState.getInt("board.rule"));
			// This copies the length of the new board's array. The saved array must therefore come
			// from a board of the same size.
			System.arraycopy(savedInstanceState.getIntArray("board.cell"), 0, savedBoard.cell, 0, savedBoard.cell.length);
			savedBoard.turn = savedInstanceState.getInt("board.turn");
			savedBoard.blackCount = savedInstanceState.getInt("board.blackCount");
			savedBoard.whiteCount = savedInstanceState.getInt("board.whiteCount");
			System.arraycopy(savedInstanceState.getIntArray("board.undoStack"), 0, savedBoard.undoStack, 0, savedBoard.undoStack.length);
			savedBoard.undoSp = savedInstanceState.getInt("board.undoSp");

			this.board = savedBoard;

			// Players
			this.blackPlayerId = savedInstanceState.getString("playerBlackId");
			this.whitePlayerId = savedInstanceState.getString("playerWhiteId");

			Player[] players = Utils.createPlayers(appContext, this.blackPlayerId, this.whitePlayerId, this.board.getSize());
			this.blackPlayer = players[0];
			this.whitePlayer = players[1];

			// Other
			this.scoreSaving = savedInstanceState.getBoolean("scoreSaving");

			// Players are rebuilt from their ids, so a computer player starts with no search
			// state.
			this.restoredFromState = true;
		}
	}

	/**
	 * The activity comes to the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Close dialog box if it is open
		closeDialog();

		// Load sound effects
		loadSounds();

		// The activity is first shown.
		if (this.firstResume) {
			// Only the first onResume after onCreate may start a new game. Later resumes continue
			// the current one.
			this.firstResume = false;
			if (this.restoredFromState) {
				// Restore game.
				resumeGame();
			} else {
				// Start a new game.
				startNewGame(true);
			}
		} else {
			// Resume existing game.
			resumeGame();
		}

		if (this.rewardedVideoAd != null) {
			this.rewardedVideoAd.resume(this);
		}

		if (this.gameFeatController != null) {
			this.gameFeatController.startIconAd();
		}
	}

	/**
	 * The activity goes to the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Close dialog box if it is open
		closeDialog();

		// Finishing stops the game for good. Otherwise it is paused, and resumeGame will pick it
		// up again.
		if (isFinishing()) {
			// The activity is finishing.
			// Stop the game.
			stopGame();

			if (GameSettings.hasPendingUpdate(this)) {
				GameSettings.applyPendingUpdate(this);
			}
		} else {
			// The game is temporarily interrupted
			pauseGame();
		}

		// Release sound effects
		releaseSounds();

		if (this.rewardedVideoAd != null) {
			this.rewardedVideoAd.pause(this);
		}

		if (this.gameFeatController != null) {
			this.gameFeatController.stopIconAd();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// This is written as false first and as true only after every field, so a bundle missing
		// fields is never restored.
		outState.putBoolean("restorable", false);

		// Players
		outState.putString("playerBlackId", this.blackPlayerId);
		outState.putString("playerWhiteId", this.whitePlayerId);

		// Board
		outState.putInt("board.size", this.board.size);
		outState.putInt("board.rule", this.board.rule);
		outState.putIntArray("board.cell", this.board.cell);
		outState.putInt("board.turn", this.board.turn);
		outState.putInt("board.blackCount", this.board.blackCount);
		outState.putInt("board.whiteCount", this.board.whiteCount);
		outState.putIntArray("board.undoStack", this.board.undoStack);
		outState.putInt("board.undoSp", this.board.undoSp);

		// Score
		outState.putBoolean("scoreSaving", this.scoreSaving);

		outState.putBoolean("restorable", true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the task.
		stopGame();

		try {
			// Release GameView resources
			Utils.releaseViews(findViewById(R.id.gameViewContainer));
		} catch (Exception e) {
			Log.e("onDestroy", "failed to cleanup gameViewContainer", e);
		}

		if (this.rewardedVideoAd != null) {
			try {
				// Release rewardedVideoAd resources
				this.rewardedVideoAd.destroy(this);
				this.rewardedVideoAd = null;
			} catch (Exception e) {
				Log.e("onDestroy", "failed to destroy rewardedVideoAd", e);
			}
		}
	}

	private void setupButtons() {
		// <<< Dialog box >>>

		// OK (dialogBtnOK)
		findViewById(R.id.btnDialogOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignore while the game is stopped.
				if (GameActivity.this.stopped) {
					return;
				}

				// The action follows the dialogType that openConfirmDialog stored. closeDialog
				// resets it to 0, so each case reads it first.
				switch (GameActivity.this.dialogType) {
				case 1:
					// "Start new game?"
					closeDialog();
					stopGame();
					startNewGame(false);
					loadRectangleAd();
					break;
				case 2:
					// "Return to title?"
					closeDialog();
					finish();
					break;
				case 3:
					// "Undo?"
					closeDialog();
					if (GameActivity.this.rewardedVideoAd != null) {
						 if (GameActivity.this.rewardedVideoAd.isLoaded() && GameActivity.this.rewardedVideoReady) {
							// Show rewarded video ad
							GameActivity.this.pendingRewardAction = 1; // undo
							// Clearing the ready flag stops a second tap from showing the same ad.
							// The break skips the immediate undo, which then runs on resume only
							// if onRewarded fired.
							GameActivity.this.rewardedVideoReady = false;
							GameActivity.this.rewardedVideoAd.show();
							break;
						}
					}
					// This is reached when no rewarded ad is ready, so undo runs without one.
					undoMove();
					loadRectangleAd();
					break;
				case 4:
					// "Show hint?"
					closeDialog();
					if (GameActivity.this.rewardedVideoAd != null) {
						 if (GameActivity.this.rewardedVideoAd.isLoaded() && GameActivity.this.rewardedVideoReady) {
							// Show rewarded video ad
							GameActivity.this.pendingRewardAction = 2; // show hint
							// Same flow as undo, with pending action 2 meaning a hint.
							GameActivity.this.rewardedVideoReady = false;
							GameActivity.this.rewardedVideoAd.show();
							break;
						}
					}
					showHint();
					loadRectangleAd();
					break;
				default:
					closeDialog();
					break;
				}
			}
		});
		// Cancel (dialogCancelBtn)
		findViewById(R.id.btnDialogCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignore while the game is stopped.
				if (GameActivity.this.stopped) {
					return;
				}
				closeDialog();
				loadRectangleAd();
			}
		});

		// <<< Control panel >>>

		// New game
		findViewById(R.id.btnNewGame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignore while the game is stopped.
				if (GameActivity.this.stopped) {
					return;
				}

				// A board with no move yet counts as finished, so an untouched game is replaced
				// without asking.
				boolean gameFinished = (GameActivity.this.board == null)
						|| (GameActivity.this.board.getLastMove() < 0) || GameActivity.this.board.isGameOver();
				if (gameFinished) {
					// Game finished.
					// Begin new game.
					stopGame();
					startNewGame(false);
				} else {
					// Game not finished yet.
					// Ask the user whether to start new game.
					openConfirmDialog(1);
				}
			}
		});

		// Undo
		findViewById(R.id.btnUndo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignore while the game is stopped.
				if (GameActivity.this.stopped) {
					return;
				}

				// While the game is scored, undo asks first because it stops scoring.
				if (GameActivity.this.scoreSaving) {
					// Ask the user whether to undo.
					openConfirmDialog(3);
				} else {
					undoMove();
				}
			}
		});
		setUndoEnabled(false);

		// Hint
		findViewById(R.id.btnHint).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignore while the game is stopped.
				if (GameActivity.this.stopped) {
					return;
				}

				if (GameActivity.this.scoreSaving) {
					// Ask the user whether to show hint.
					openConfirmDialog(4);
				} else {
					showHint();
				}
			}
		});
		setHintEnabled(false);

		// Notation
		findViewById(R.id.btnNotation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignore while the game is stopped.
				if (GameActivity.this.stopped) {
					return;
				}

				// Any failure, including no app able to take ACTION_SEND, ends in the error toast
				// instead of a crash.
				Context appContext = getApplicationContext();
				try {
					String title = Utils.getAppTitle(appContext);

					String subject = appContext.getString(R.string.game_notation_msg);
					subject = String.format(subject, title,
							GameActivity.this.blackPlayer.getName(), GameActivity.this.whitePlayer.getName(), 
							GameSettings.getSizeName(appContext, GameActivity.this.board.getSize()),
							GameSettings.getRuleName(appContext, GameActivity.this.board.getRule()),
							GameActivity.this.board.getNotation());

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, subject);

					startActivity(intent);
				} catch (Exception e) {
					int messageId = R.string.about_share_error_message;
					String text = appContext.getString(messageId);
					Toast toast = Toast.makeText(GameActivity.this, text, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
		setNotationVisible(false);

		// Back to title
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignore while the game is stopped.
				if (GameActivity.this.stopped) {
					return;
				}

				boolean gameFinished = (GameActivity.this.board == null) || (GameActivity.this.board.getLastMove() < 0)
						|| GameActivity.this.board.isGameOver();
				if (gameFinished) {
					// Game finished; return to the title.
					finish();
				} else {
					// Ask the user whether to return to the title.
					openConfirmDialog(2);
				}
			}
		});

		// <<< GameView >>>

		// GameView touch handler
		getGameView().setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Avoid touch event while a dialog box is shown. (e.g. "New game?")
				// Avoid touch event while humanTurnPending is false
				if (GameActivity.this.stopped
					|| (GameActivity.this.dialogType != 0)
					|| !GameActivity.this.humanTurnPending) {
					// Ignore touch event.
					return true;
				}

				// touch up || touch cancelled
				int action = (event.getAction() & MotionEvent.ACTION_MASK);
				// A stone is placed only when the finger lifts. ACTION_CANCEL is treated as a
				// lift. Down and move events are consumed and ignored.
				if ((action != MotionEvent.ACTION_UP)
					&& (action != MotionEvent.ACTION_CANCEL)) {
					return true;
				}

				// Cell to put (x,y)
				GameView gameView = getGameView();
				int[] xy = gameView.getCellPosition(event.getX(), event.getY());
				// A null or out-of-range cell means the touch was outside the grid.
				if (xy == null) {
					return true;
				}
				int x = xy[0];
				int y = xy[1];
				if ((x < 0) || (x >= GameActivity.this.board.size)
					|| (y < 0) || (y >= GameActivity.this.board.size)) {
					return true;
				}
				// Cell to put (cell) 
				int cell = GameActivity.this.board.toCell(x, y);

				// On a legal cell, humanTurnPending is cleared before playMove, so a second tap
				// cannot place another stone.
				if (GameActivity.this.board.canPut(cell)) {
					// Stop waiting for human input.
					GameActivity.this.humanTurnPending = false;

					// Put the stone.
					playMove(cell);

					// Show the game board.
					gameView.invalidate();
				}

				return true;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back button is hit.
			if (this.dialogType != 0) {
				// Close dialog box.
				closeDialog();
				return true;
			}
			// Back on an unfinished game asks for confirmation. Otherwise the default handling
			// finishes the activity.
			if ((this.board != null) && (this.board.getLastMove() >= 0) && !this.board.isGameOver()) {
				// Game not finished.
				// Ask the user whether to abandon the game. 
				openConfirmDialog(2);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Continue game.
	 */
	private void continueGame() {
		continueTurn(false);
	}

	/**
	 * waitForReward is true only when called from resumeGame, which is the path taken when
	 * returning from a rewarded video. A granted reward then runs the pending undo or hint instead
	 * of the normal turn.
	 */
	private void continueTurn(boolean waitForReward) {
		// Touch input is closed until promptHumanMove opens it again.
		this.humanTurnPending = false;
		if (this.stopped) {
			return;
		}

		try {
			// Check if reward has been granted
			if (waitForReward && this.rewardGranted) {
				if (this.pendingRewardAction == 1) {
					// Start undo process
					undoMove();
					return;
				} else if (this.pendingRewardAction == 2) {
					// Start hint process
					showHint();
					return;
				}
			}

		} finally {
			// The reward flags are always cleared here, whether or not a reward was used. Any turn
			// continuation, including continueGame's, therefore drops a reward that was not
			// consumed on this call.
			this.rewardGranted = false;
			this.pendingRewardAction = 0;
		}

		// Game over is checked before valid moves, so a finished board never reaches passTurn.
		if (this.board.isGameOver()) {
			// The game is finished.
			finishGame(waitForReward);
		} else {
			// Next player's turn.
			hideMessage(); // Clear "pass" message		
			// With no legal move the side passes. passTurn advances the turn and calls
			// continueGame again, and the game-over check then ends a game where neither side can
			// move.
			if (this.board.countValidMoves() == 0) {
				// No place to put stone.
				// Pass.
				passTurn();
			} else {
				// There is a place to put stone.
				Player player =
					(this.board.getTurn() == 1)? this.blackPlayer : this.whitePlayer;
				// A player that is neither human nor computer gets no prompt and no task.
				if (player.isHuman()) {
					// Wait for human input (touch screen)
					promptHumanMove((HumanPlayer)player);
				} else if (player.isComputer()) {
					// Computer move.
					runComputerMove((ComputerPlayer)player);
				}
			}
		}
	}

	/**
	 * Stop all tasks.
	 */
	private void stopGame() {
		// Stop the task.
		this.stopped = true;

		// Stop CPU player.
		if ((this.blackPlayer != null) && this.blackPlayer.isComputer()) {
			this.blackPlayer.stop();
		}
		if ((this.whitePlayer != null) && this.whitePlayer.isComputer()) {
			this.whitePlayer.stop();
		}

		// Unlike pauseGame, this also clears restoredFromState. Both set stopped, and every task
		// checks it before each step.
		getGameView().stopAnimation();

		// Avoid start over.
		this.restoredFromState = false;
	}

	/**
	 * Pause all tasks.
	 */
	private void pauseGame() {
		// Stop the task.
		this.stopped = true;

		// Stop CPU player.
		if ((this.blackPlayer != null) && this.blackPlayer.isComputer()) {
			this.blackPlayer.stop();
		}
		if ((this.whitePlayer != null) && this.whitePlayer.isComputer()) {
			this.whitePlayer.stop();
		}

		getGameView().stopAnimation();
	}

	/**
	 * Initialize and resume game.
	 */
	private void resumeGame() {
		// With nothing to resume, for example after stopGame or without saved state, a new game
		// starts instead.
		if ((this.board == null) || (this.blackPlayer == null) || (this.whitePlayer == null)) {
			startNewGame(true);
			return;
		}

		// Refresh player info
		refreshPlayerInfo();

		// Show board
		refreshBoard(true);
		hideValidMoves();
		clearSelection();
		hideLastMove();
		refreshView();
		hideMessage();

		// Start the game after a short wait.
		Utils.executeTask(new AsyncTask<Void,Object,Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				// This wait runs under taskLock, so play does not restart until any task from
				// before the pause has released the lock.
				synchronized (GameActivity.this.taskLock) {
					// Wait before start.
					sleepMillis(500L);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// Start the game.
				GameActivity.this.stopped = false;
				// This passes true so that a reward granted while the video covered the screen is
				// applied now.
				continueTurn(true);

				getGameView().invalidate();
			}
		}, new Void[0]);
	}

	/**
	 * Start new game.
	 * 
	 * @param resumed Indicates whether the game is started by onResume().
	 */
	private void startNewGame(boolean resumed) {
		Context appContext = getApplicationContext();

		// A rewarded ad is requested for each new game unless one is already loaded.
		loadRewardedAd();

		// Settings changed during a game are applied only when a new game is started by the user.
		// onPause also applies them when the activity finishes.
		if (!resumed && GameSettings.hasPendingUpdate(this)) {
			GameSettings.applyPendingUpdate(appContext);
		}

		this.board = new Board(GameSettings.getBoardSize(appContext), GameSettings.getRule(appContext));
		this.blackPlayerId = GameSettings.getBlackPlayerId(appContext);
		this.whitePlayerId = GameSettings.getWhitePlayerId(appContext);

		Player[] players = Utils.createPlayers(appContext, this.blackPlayerId, this.whitePlayerId, this.board.getSize());
		this.blackPlayer = players[0];
		this.whitePlayer = players[1];
		// Only rule 0 games between exactly one human and one computer are scored.
		if (this.board.rule != 0) {
			this.scoreSaving = false;
		} else if (this.blackPlayer.isHuman() && this.whitePlayer.isHuman()) {
			this.scoreSaving = false;
		} else if (this.blackPlayer.isHuman() || this.whitePlayer.isHuman()) {
			this.scoreSaving = true;
		} else {
			this.scoreSaving = false;
		}

		refreshPlayerInfo();

		refreshBoard(true);
		hideValidMoves();
		clearSelection();
		hideLastMove();
		refreshView();
		hideMessage();

		// Start the game after a short wait.
		Utils.executeTask(new AsyncTask<Void,Object,Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				synchronized (GameActivity.this.taskLock) {
					// Wait before start.
					sleepMillis(500L);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// Start the game.
				GameActivity.this.stopped = false;
				continueGame();

				getGameView().invalidate();
			}
		}, new Void[0]);
	}

	/**
	 * Show human turn.
	 * 
	 * @param player Human 
	 */
	private void promptHumanMove(HumanPlayer player) {
		if (this.stopped) {
			return;
		}

		// Enable touch handler
		this.humanTurnPending = true;

		// Show valid moves.
		refreshBoard(false);
		updateValidMoves();
		markCell(this.board.getLastMove(), 100);
		refreshView();
	}

	/**
	 * Start CPU turn.
	 * 
	 * @param player CPU player
	 */
	private void runComputerMove(final ComputerPlayer player) {
		if (this.stopped) {
			return;
		}

		// Show valid moves.
		refreshBoard(false);
		updateValidMoves();
		markCell(this.board.getLastMove(), 100);
		showProgress(0);

		// Next move.
		final Board snapshot = this.board;
		Utils.executeTask(new AsyncTask<Void,Integer,Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				if (GameActivity.this.stopped) {
					cancel(false);
					return null;
				}

				Integer putCell = null;
				synchronized (GameActivity.this.taskLock) {
					// The listener also cancels the search when the game stops mid-think, so a
					// paused or finished activity does not keep the worker busy.
					player.setProgressListener(new ProgressListener() {
						@Override
						public void onProgress(int start, int end, int current, int max, int progress) {
							if (GameActivity.this.stopped) {
								cancel(false);
								player.stop();
							} else {
								publishProgress(progress);
							}
						}
					});

					// Wait before start.
					sleepMillis(200L);

					// The search runs on a copy, so it cannot change the board the view and the
					// other tasks read.
					putCell = player.think(new Board(snapshot));
				}
				return putCell;
			}

			@Override
			protected void onProgressUpdate(Integer ... values){
				if (!GameActivity.this.stopped && snapshot == GameActivity.this.board) {
					int progress = values[0];
					showProgress(progress);
					getGameView().invalidate();
				}
			}

			@Override
			protected void onPostExecute(Integer putCell) {
				// A null result means the task stopped early. In that case no move is played.
				if (!GameActivity.this.stopped
					&& snapshot == GameActivity.this.board
					&& (putCell != null)) {
					// Remove progress listener
					player.setProgressListener(null);

					// Show progress message.
					showProgress(100);
					getGameView().invalidate();

					// Put stone.
					playMove(putCell);
				}
			}
		}, new Void[0]);
	}

	/**
	 * Put stone at the specified location.
	 * 
	 * @param cell position of stone to be put
	 */
	private void playMove(final int cell) {
		if (this.stopped) {
			return;
		}

		// Show valid moves.
		refreshBoard(false);
		updateValidMoves();
		markCell(this.board.getLastMove(), 100);

		// This is the live board, not a copy. put() and nextTurn() below change this.board from
		// the worker thread while taskLock is held. The identity checks in the callbacks only drop
		// updates after startNewGame or a restore has swapped in another Board.
		final Board snapshot = this.board;
		// Captured before nextTurn() flips the turn, so the view can paint the placed stone in the
		// mover's colour.
		final int side = snapshot.getTurn();

		// Next move.
		Utils.executeTask(new AsyncTask<Void,Integer,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (GameActivity.this.stopped) {
					cancel(false);
					return null;
				}

				synchronized (GameActivity.this.taskLock) {
					// Put stone
					snapshot.put(cell);
					snapshot.nextTurn();

					// Flip animation (steps 0 to 10, skipping 2, 4, 6, 8)
					for (int step = 0; step <= 10; step++) {
						// The frames published are 0, 1, 3, 5, 7, 9 and 10. That is seven frames
						// at 20 ms each, plus 120 ms after frame 0, for about 260 ms before the
						// 200 ms pause.
						if ((step == 2)
							|| (step == 4)
							|| (step == 6)
							|| (step == 8)) {
							continue;
						}

						if (GameActivity.this.stopped) {
							cancel(false);
							return null;
						}
						publishProgress(step);

						// The sound and vibration fire once, on the first frame. A stone on any of
						// the four corner cells uses the corner sound.
						if (step == 0) {	
							if ((cell == snapshot.corner1)
								|| (cell == snapshot.corner2)
								|| (cell == snapshot.corner3)
								|| (cell == snapshot.corner4)) {
								playSound(GameActivity.this.sePutStoneCorner);
								vibrate(30L);
							} else {
								playSound(GameActivity.this.sePutStone);
								vibrate(30L);
							}
							sleepMillis(120L);
						}
						sleepMillis(20L);
					}

					sleepMillis(200L);

					// Revolution animation (rule 12, move on one of the 4 corner cells)
					if ((snapshot.rule == 12)
						&& (cell == GameActivity.this.board.corner1
								|| cell == GameActivity.this.board.corner2
								|| cell == GameActivity.this.board.corner3
								|| cell == GameActivity.this.board.corner4)) {
						// The corner cells are read from this.board, while the rule is read from
						// snapshot. The two are the same object unless a new game has replaced the
						// board.
						int[] flipCountTable = snapshot.getFlipCounts();
						int lastMoveFlip1Count = flipCountTable[GameActivity.this.board.corner1];
						int lastMoveFlip2Count = flipCountTable[GameActivity.this.board.corner2];
						int lastMoveFlip3Count = flipCountTable[GameActivity.this.board.corner3];
						int lastMoveFlip4Count = flipCountTable[GameActivity.this.board.corner4];
						// The squared flip counts of the four corners are summed, so the sign of a
						// count does not matter. Counts {1,0,0,0} give 1 and skip the animation.
						// Counts {1,1,0,0} or {2,0,0,0} give 2 or 4 and play it.
						int lastMoveFlipCountSum =
							(lastMoveFlip1Count * lastMoveFlip1Count)
							+ (lastMoveFlip2Count * lastMoveFlip2Count)
							+ (lastMoveFlip3Count * lastMoveFlip3Count)
							+ (lastMoveFlip4Count * lastMoveFlip4Count);

						if (lastMoveFlipCountSum > 1) {
							// Steps 11 to 20, skipping 12, 14, 16, 18
							for (int step = 11; step <= 20; step++) {
								// The frames published are 11, 13, 15, 17, 19 and 20.
								// onProgressUpdate subtracts 10 from each, so the corners reuse
								// the same 1 to 10 flip scale.
								if ((step == 12)
									|| (step == 14)
									|| (step == 16)
									|| (step == 18)) {
									continue;
								}

								if (GameActivity.this.stopped) {
									cancel(false);
									return null;
								}
								publishProgress(step);

								if (step == 11) {
									playSound(GameActivity.this.seRevolution);
									vibratePattern(new long[] { 0, 10, 50, 10, 50, 80 });
								}

								sleepMillis(40L);
							}
							sleepMillis(200L);
						}
					}
				}
				// Async task completed.
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values){
				if (!GameActivity.this.stopped && snapshot == GameActivity.this.board) {
					int step = values[0];
					// Steps 0 to 10 animate the placed stone and the cells it flipped. Steps 11
					// and up animate only the corner cells that are occupied and are not the cell
					// just played.
					GameView gameView = getGameView();
					// Flip animation
					if (step <= 10) {
						// Hide valid move markers
						hideValidMoves();

						// Clear current selection
						clearSelection();

						// Show the placed stone
						gameView.getCell()[cell] = side;

						// Frame 0 clears the old last-move marker. Later frames grow the new
						// marker as step*10, so frame 10 reaches 100, the value used elsewhere for
						// a fully shown marker.
						if (step == 0) {
							hideLastMove();
						} else {
							// Place stone
							markCell(cell, step * 10);
						}

						// Animation for flipped stones
						animateCells(snapshot.getFlippedCells(), step);
					} else if (step >= 11) {
						// Revolution animation
						// Adjust the step.
						step -= 10;

						// Animations for the 4 corner cells
						if ((cell != GameActivity.this.board.corner1) && (snapshot.cell[GameActivity.this.board.corner1] != 0)) {
							animateCell(GameActivity.this.board.corner1, step);
						}
						if ((cell != GameActivity.this.board.corner2) && (snapshot.cell[GameActivity.this.board.corner2] != 0)) {
							animateCell(GameActivity.this.board.corner2, step);
						}
						if ((cell != GameActivity.this.board.corner3) && (snapshot.cell[GameActivity.this.board.corner3] != 0)) {
							animateCell(GameActivity.this.board.corner3, step);
						}
						if ((cell != GameActivity.this.board.corner4) && (snapshot.cell[GameActivity.this.board.corner4] != 0)) {
							animateCell(GameActivity.this.board.corner4, step);
						}
					}

					gameView.invalidate();
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				// The next turn starts only if the game was neither stopped nor replaced while the
				// animation ran.
				if (!GameActivity.this.stopped && snapshot == GameActivity.this.board) {
					continueGame();
					getGameView().invalidate();
				}
			}
		}, new Void[0]);
	}

	/**
	 * Pass turn
	 */
	private void passTurn() {
		if (this.stopped) {
			return;
		}

		// Show valid moves.
		refreshBoard(false);
		updateValidMoves();
		markCell(this.board.getLastMove(), 100);
		refreshView();

		// Do pass turn
		final Board snapshot = this.board;
		Utils.executeTask(new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (GameActivity.this.stopped) {
					cancel(false);
					return null;
				}

				synchronized (GameActivity.this.taskLock) {
					// Wait for completion of put stone animation. 
					sleepMillis(100L);

					// Show pass message (notify player).
					publishProgress((Void[])null);

					playSound(GameActivity.this.sePass);
					vibrate(30L);

					// Wait for a while.
					sleepMillis(1400L);
				}
				// Async tasks completed.
				return null;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				if (!GameActivity.this.stopped && snapshot == GameActivity.this.board) {
					String message = getString(R.string.game_msg_pass);
					String subMessage = getString(R.string.game_msg_pass_reason);
					int alpha = 200;

					showMessageDialog(message, subMessage, null, null, alpha);

					getGameView().invalidate();
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				if (!GameActivity.this.stopped && snapshot == GameActivity.this.board) {
					// Hide pass message.
					hideMessage();

					// Pass.
					GameActivity.this.board.nextTurn();

					// Resume game.
					continueGame();

					getGameView().invalidate();
				}
			}
		}, new Void[0]);
	}

	/**
	 * Undo move.
	 */
	private void undoMove() {
		if (this.stopped) {
			return;
		}

		// Undo and hint end scoring for the current game, which is why they ask for confirmation
		// while scoreSaving is true.
		this.humanTurnPending = false;

		// Cancel score saving
		this.scoreSaving = false;

		// Show valid moves.
		refreshBoard(false);
		updateValidMoves();
		markCell(this.board.getLastMove(), 100);

		// Clear current selection
		clearSelection();

		refreshView();

		// Do undo.
		final Board snapshot = this.board;
		Utils.executeTask(new AsyncTask<Void,Void,Void>() {
			private final Semaphore progressDone = new Semaphore(0);

			@Override
			protected Void doInBackground(Void... params) {
				if (GameActivity.this.stopped) {
					cancel(false);
					return null;
				}

				synchronized (GameActivity.this.taskLock) {
					while (true) {
						// Undo stops when no moves remain, or when the side to move is human.
						if (snapshot.getLastMove() < 0) {
							return null;
						}

						if (GameActivity.this.stopped) {
							cancel(false);
							return null;
						}
						// board.undo() runs in onProgressUpdate on the UI thread. The worker waits
						// 600 ms, and until it has finished, before getTurn() is read below.
						publishProgress((Void[])null);
						sleepMillis(600L);
						progressDone.acquireUninterruptibly();

						// 1 is black to move and -1 is white. Undoing goes past computer moves
						// until a human is to move.
						int turn = snapshot.getTurn();
						if ((turn == 1) && GameActivity.this.blackPlayer.isHuman()) {
							// Undo until black human player's turn
							break;
						}
						if ((turn == -1) && GameActivity.this.whitePlayer.isHuman()) {
							// Undo until white human player's turn
							break;
						}
					}
				}
				// Async tasks completed.
				return null;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				// undo() is applied to this.board, which the identity check has just shown to be
				// the same object as snapshot.
				if (!GameActivity.this.stopped && snapshot == GameActivity.this.board) {
					playSound(GameActivity.this.seUndo);
					vibrate(30L);
	
					// Undo move
					GameActivity.this.board.undo();

					// Show updated board. 
					refreshBoard(false);
					updateValidMoves();
					markCell(GameActivity.this.board.getLastMove(), 100);

					getGameView().invalidate();
				}
				progressDone.release();
			}

			@Override
			protected void onPostExecute(Void result) {
				if (!GameActivity.this.stopped && snapshot == GameActivity.this.board) {
					continueGame();
					getGameView().invalidate();
				}
			}
		}, new Void[0]);
	}

	private void showHint() {
		if (this.stopped) {
			return;
		}

		this.humanTurnPending = false;

		// Cancel score saving
		this.scoreSaving = false;

		final ComputerPlayer hintPlayer =
			ComputerPlayer.create("hintPlayer", 10);

		// Show valid moves.
		refreshBoard(false);
		updateValidMoves();
		markCell(this.board.getLastMove(), 100);
		showProgress(0);

		// Next move.
		final Board snapshot = this.board;
		Utils.executeTask(new AsyncTask<Void,Integer,Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				if (GameActivity.this.stopped) {
					cancel(false);
					return null;
				}

				Integer putCell = null;
				synchronized (GameActivity.this.taskLock) {
					hintPlayer.setProgressListener(new ProgressListener() {
						@Override
						public void onProgress(int start, int end, int current, int max, int progress) {
							if (GameActivity.this.stopped) {
								cancel(false);
								hintPlayer.stop();
							} else {
								publishProgress(progress);
							}
						}
					});

					// Wait before start.
					sleepMillis(200L);

					// The hint search also works on a copy. Only the suggested cell is shown, and
					// the board is left unchanged.
					putCell = hintPlayer.think(new Board(snapshot));
				}
				return putCell;
			}

			@Override
			protected void onProgressUpdate(Integer ... values){
				if (!GameActivity.this.stopped && snapshot == GameActivity.this.board) {
					int progress = values[0];
					showProgress(progress);
					getGameView().invalidate();
				}
			}

			@Override
			protected void onPostExecute(Integer putCell) {
				if (!GameActivity.this.stopped
					&& snapshot == GameActivity.this.board
					&& (putCell != null)) {
					// Remove progress listener
					hintPlayer.setProgressListener(null);

					// Show progress message.
					showProgress(100);

					// Highlight hint.
					highlightCell(GameActivity.this.board.getTurn(), putCell);

					// Back to the game.
					continueGame();

					getGameView().invalidate();
				}
			}
		}, new Void[0]);
	}

	private void finishGame(boolean waitForReward) {
		String message;

		String detailMessage = null;
		String achievements = null;
		String scoreMessage = null;

		int previousRating = 0;
		Integer ratingUpDown = null;

		// 0: bell, 1: clap, 2: aaah
		int soundEffect = 0;

		// Score
		if (this.scoreSaving) {
			// The rating is read before saveResult saves it, so the difference shown
			// below is this game's change. For example, 1500 before and 1512 after passes 12.
			previousRating = ScoreManager.getRating(this,
				this.board.getSize());

			// Save the result
			saveResult();

			// A non-null value marks that the result was saved, and it selects the score and
			// rating detail text.
			ratingUpDown = 1;
		}

		// Message
		int winner = this.board.getWinner();
		// Sound codes: 1 (clap) when a human won, 2 (aaah) when a human lost to the computer, and
		// 0 (bell) for a draw or a computer-only game.
		if (winner == 1) {
			// Black won.
			if (this.blackPlayer.isHuman()) {
				// Human player (black) won.
				message = getString(this.whitePlayer.isHuman() ?
						R.string.game_msg_black_wins : R.string.game_msg_you_win);
				soundEffect = 1;
			} else if (this.whitePlayer.isHuman()) {
				// Human player (white) lost.
				message = getString(R.string.game_msg_cpu_wins);
				soundEffect = 2;
			} else {
				// CPU player won.
				message = getString(R.string.game_msg_black_wins);
				soundEffect = 0;
			}
		} else if (winner == -1) {
			// White won.
			if (this.whitePlayer.isHuman()) {
				// Human player (white) won.
				message = getString(this.blackPlayer.isHuman() ?
						R.string.game_msg_white_wins : R.string.game_msg_you_win);
				soundEffect = 1;
			} else if (this.blackPlayer.isHuman()) {
				// Human player (black) lost.
				message = getString(R.string.game_msg_cpu_wins);
				soundEffect = 2;
			} else {
				// CPU player won.
				message = getString(R.string.game_msg_white_wins);
				soundEffect = 0;
			}
		} else {
			// Draw.
			message = getString(R.string.game_msg_draw);
			soundEffect = 0;
		}

		// Detail
		if (ratingUpDown != null){
			detailMessage = getString(R.string.game_msg_score_updated);

			int currentRating = ScoreManager.getRating(this,
				this.board.getSize());
			achievements = String.format(
				getString(R.string.game_msg_rating),
				currentRating,
				currentRating - previousRating);

			int[] recordTable = ScoreManager.getRecord(this,
				this.board.getSize());
			Integer winPercent = ScoreManager.getWinPercent(
				recordTable[0],
				recordTable[1],
				recordTable[2]);
			if (winPercent == null){
				winPercent = 0;
			}
			scoreMessage = String.format(
				getString(R.string.game_msg_score),
				recordTable[0],
				recordTable[1],
				recordTable[2],
				winPercent);
		} else if (this.board.rule != 0) {
			detailMessage = String.format(
				getString(R.string.game_msg_rule),
				GameSettings.getRuleName(this, this.board.getRule()));
		}

		// Show valid moves.
		refreshBoard(false);
		hideValidMoves();
		markCell(this.board.getLastMove(), 100);
		refreshView();

		// On return from a rewarded video the result is shown at once, at full alpha, with no
		// sound and no fade.
		if (waitForReward) {
			if (!this.stopped) {
				// Show message.
				showMessageDialog(message, detailMessage, achievements, scoreMessage, 200);
				getGameView().invalidate();
			}
			return;
		}

		// Play sound
		final int gameEndSoundEffect = soundEffect;
		final String displayMessage = message;
		final String displayDetailMessage = detailMessage;
		final String displayAchievements = achievements;
		final String displayScoreMessage = scoreMessage;
		Utils.executeTask(new AsyncTask<Void,Integer,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (GameActivity.this.stopped) {
					cancel(false);
					return null;
				}

				synchronized (GameActivity.this.taskLock) {
					// Sound effect
					if (gameEndSoundEffect == 1) {
						playSound(GameActivity.this.seGameEndClap);
					} else if (gameEndSoundEffect == 2) {
						playSound(GameActivity.this.seGameEndAaah);
					} else {
						playSound(GameActivity.this.seGameEndBell);
					}
	
					// Fade in
					for (int progressValue = 0; progressValue < 100; progressValue += 10){
						if (GameActivity.this.stopped) {
							cancel(false);
							return null;
						}
						publishProgress(progressValue);
						sleepMillis(25L);
					}
					publishProgress(100);
					sleepMillis(200L);
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values){
				if (!GameActivity.this.stopped) {
					int progressValue = values[0];
					// The loop publishes 0 to 90 in tens and then 100, which gives alpha 0 to 180
					// and then 200. The final 200 matches the alpha onPostExecute uses.
					int messageAlpha = progressValue * 2;
					showMessageDialog(displayMessage, displayDetailMessage, displayAchievements, displayScoreMessage, messageAlpha);
					getGameView().invalidate();
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				if (!GameActivity.this.stopped) {
					// Show result.
					showMessageDialog(displayMessage, displayDetailMessage, displayAchievements, displayScoreMessage, 200);
					getGameView().invalidate();
				}
			}
		}, new Void[0]);
	}

	private void saveResult() {
		// Ratings in the view are refreshed only when saving succeeds. scoreSaving is cleared
		// either way, so the result is never saved twice.
		if (ScoreManager.saveResult(this,
				this.board, this.blackPlayer, this.whitePlayer)) {
			GameView gameView = getGameView();

			if (this.blackPlayer.isHuman()
				&& this.whitePlayer.isComputer()) {
				gameView.setRatings(ScoreManager.getRating(this, this.board.size), null);
			} else if (this.blackPlayer.isComputer()
				&& this.whitePlayer.isHuman()) {
				gameView.setRatings(null, ScoreManager.getRating(this, this.board.size));
			} else {
				gameView.setRatings(null, null);
			}
		}

		this.scoreSaving = false;
	}

	/**
	 * Refresh player info.
	 * 
	 * Show player names and rating.
	 */
	private void refreshPlayerInfo() {
		Context appContext = getApplicationContext();

		GameView gameView = getGameView();

		// Player information
		String title = GameSettings.getGameTitle(appContext); 
		gameView.setGameInfo(this.board.size, title, this.blackPlayer.getName(), this.whitePlayer.getName());

		// Show rating
		if (this.blackPlayer.isHuman()
			&& this.whitePlayer.isComputer()) {
			gameView.setRatings(ScoreManager.getRating(appContext, this.board.size), null);
		} else if (this.blackPlayer.isComputer()
			&& this.whitePlayer.isHuman()) {
			gameView.setRatings(null, ScoreManager.getRating(appContext, this.board.size));
		} else {
			gameView.setRatings(null, null);
		}
	}

	/**
	 * Refresh board.
	 * 
	 * Show turn color, reset markers, and set button status. 
	 * 
	 * @param refreshAll true: also redraw GameView; false: do not redraw. 
	 */
	private void refreshBoard(boolean refreshAll) {
		GameView gameView = getGameView();

		// Set the turn color.
		boolean gameOver = this.board.isGameOver();
		if (gameOver) {
			// Game over. No turn.
			gameView.clearTurn();
		} else {
			gameView.setTurn(this.board.getTurn());
		}

		// Stone counts
		gameView.setStoneCounts(this.board.getBlackCount(), this.board.getWhiteCount());

		// Board status (color of stones) 
		System.arraycopy(this.board.cell, 0, gameView.getCell(), 0, gameView.getCell().length);

		// Reset animation
		clearMarkers();

		// "Undo" button is enabled.
		boolean humanUndoEnabled = false;
		// Undo is offered only while a human is to move and at least one move exists.
		if (this.humanTurnPending && (this.board.getLastMove() >= 0)) {
			if (this.blackPlayer.isHuman() && this.whitePlayer.isHuman()) {
				// Player vs. player. Always allow undo.
				humanUndoEnabled = true;
			} else {
				// Allow undo only if a move remains after undoing one.
				Board testBoard = new Board(this.board);
				// Against the computer, undoing one move must still leave a move. Otherwise undo
				// would roll back to an empty board where the computer moves first again.
				testBoard.undo();
				if (testBoard.getLastMove() >= 0) {
					humanUndoEnabled = true;
				}
			}
		}
		// On a finished board, undo stays available to any human player, even though no turn is
		// pending.
		setUndoEnabled(
			(gameOver && (this.blackPlayer.isHuman() || this.whitePlayer.isHuman()))
			|| humanUndoEnabled);

		// "Hint" button is enabled.
		setHintEnabled(this.humanTurnPending);

		// "Notation" button is visible.
		setNotationVisible(gameOver);

		if (refreshAll) {
			// Show latest board.
			gameView.invalidate();			
		}
	}

	/**
	 * Set the animation step of the specified cells.
	 * 
	 * @param cellList List of flipped stones
	 * @param step Animation step.
	 */
	private void animateCells(int[] cellList, int step) {
		// Flip animation
		for (int cell : cellList) {
			getGameView().setFlipStep(cell, step);
		}
	}

	/**
	 * Set the animation step of the specified cell.
	 * 
	 * @param cell cell
	 * @param step Animation step.
	 */
	private void animateCell(int cell, int step) {
		getGameView().setFlipStep(cell, step);
	}

	/**
	 * Clear all markers and animation
	 */
	private void clearMarkers() {
		getGameView().clearMarkers();
	}

	/**
	 * Mark the specified cell.
	 * 
	 * @param cell cell
	 * @param step Animation step.
	 */
	private void markCell(int cell, int step) {
		getGameView().setLastMove(cell, step);
	}

	private void hideLastMove() {
		getGameView().clearLastMove();
	}

	private void highlightCell(int turn, int cell) {
		getGameView().setHint(turn, cell);
	}

	private void clearSelection() {
		getGameView().clearSelection();
	}

	/**
	 * Update valid moves.
	 * 
	 * Show the valid moves for the current player, or hide them if disabled. 
	 */
	private void updateValidMoves() {
		// Show the valid moves
		int turn = this.board.getTurn();
		Player player = null;
		// A turn value other than 1 or -1 has no player, and the move markers are hidden.
		if (turn == 1) {
			player = this.blackPlayer;
		} else if (turn == -1) {
			player = this.whitePlayer;
		}
		if (player == null){
			hideValidMoves();
		} else {
			Context appContext = getApplicationContext();

			// Whether to show hint.
			boolean showHint = false;
			if (player.isHuman()) {
				if (DisplaySettings.isHumanHintEnabled(appContext)) {
					// Human player and human player's hint enabled.
					showHint = true;
				}
			} else if (player.isComputer()) {
				if (DisplaySettings.isCpuHintEnabled(appContext)) {
					// CPU player and CPU player's hint enabled
					showHint = true;
				}				
			}

			if (!showHint) {
				hideValidMoves();
			} else {
				getGameView().setValidMoves(this.board.getValidMoves());
			}
		}
	}

	/**
	 * Hide valid moves (hide hint)
	 */
	private void hideValidMoves() {
		getGameView().clearValidMoves();
	}

	/**
	 * Show progress message.
	 * 
	 * @param progress Progress of thinking process.
	 */
	private void showProgress(int progress) {
		getGameView().setProgress(progress);
	}

	/**
	 * Refresh view.
	 * 
	 * Clear the progress display.
	 */
	private void refreshView() {
		getGameView().clearProgress();
	}

	/**
	 * Open message dialog box.
	 * 
	 * @param message message
	 * @param detailMessage detail message
	 * @param achievements achievements
	 * @param scoreMessage score message
	 * @param alpha alpha value (opacity of message dialog box)
	 */
	private void showMessageDialog(
		String message, String detailMessage, String achievements, String scoreMessage, int alpha) {
		getGameView().showMessage(message, detailMessage, achievements, scoreMessage, alpha);
	}

	/**
	 * Close message dialog box.
	 * 
	 * Also hide the "pass" message.
	 */
	private void hideMessage() {
		getGameView().hideMessage();
	}

	/**
	 * Enable/disable "undo" button.
	 */
	private void setUndoEnabled(boolean enabled) {
		Button button = findViewById(R.id.btnUndo);
		if (enabled) {
			button.setEnabled(true);
			button.setTextColor(Color.BLACK);
		} else {
			button.setEnabled(false);
			// Disabled buttons use semi-transparent grey text. Enabled buttons go back to black.
			button.setTextColor(0x99777777);
		}
	}

	/**
	 * Enable/disable "hint" button.
	 */
	private void setHintEnabled(boolean enabled) {
		Button button = findViewById(R.id.btnHint);
		if (enabled) {
			button.setEnabled(true);
			button.setTextColor(Color.BLACK);
		} else {
			button.setEnabled(false);
			button.setTextColor(0x99777777);
		}
	}

	/**
	 * Show/hide "notation" button.
	 * 
	 * Shown instead of the "hint" button in the game over state.
	 */
	private void setNotationVisible(boolean visible) {
		Button shareButton = findViewById(R.id.btnNotation);
		Button hintButton = findViewById(R.id.btnHint);
		if (visible) {
			hintButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.VISIBLE);
		} else {
			hintButton.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Load sound effects
	 */
	private void loadSounds() {
		// The pool is rebuilt on every onResume and released in onPause. Sound ids are only valid
		// for the pool that loaded them.
		if (this.soundPool != null) {
			// Release sound effects
			this.soundPool.release();
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		} else {
			AudioAttributes attr = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_GAME) 
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.build();
			this.soundPool = new SoundPool.Builder()
			.setAudioAttributes(attr)
			.setMaxStreams(10)
			.build();
		}

		// Load sound effects
		this.sePutStone = this.soundPool.load(this, R.raw.putstone, 1);
		this.sePutStoneCorner = this.soundPool.load(this, R.raw.putstone_corner, 1);
		this.sePass = this.soundPool.load(this, R.raw.pass, 1);
		this.seRevolution = this.soundPool.load(this, R.raw.revolution, 1);
		this.seUndo = this.soundPool.load(this, R.raw.undo, 1);
		this.seGameEndBell = this.soundPool.load(this, R.raw.game_end_bell, 1);
		this.seGameEndClap = this.soundPool.load(this, R.raw.game_end_clap, 1);
		this.seGameEndAaah = this.soundPool.load(this, R.raw.game_end_aaah, 1);
	}

	/**
	 * Release sound effects
	 */
	private void releaseSounds() {
		if (this.soundPool != null) {
			// Release all of the allocated resources
			this.soundPool.release();
			// With the pool null, calls to playSound from tasks still running after onPause do
			// nothing.
			this.soundPool = null;
		}

		this.sePutStone = 0;
		this.sePutStoneCorner = 0;
		this.sePass = 0;
		this.seRevolution = 0;
		this.seUndo = 0;
		this.seGameEndBell = 0;
		this.seGameEndClap = 0;
		this.seGameEndAaah = 0;
	}

	/**
	 * Play sound effect
	 * 
	 * @param soundId Sound ID
	 */
	private void playSound(int soundId) {
		if (this.soundPool != null) {
			try {
				if (Utils.isSoundEnabled(getApplicationContext())) {
					// Both channels play at 30% volume, with priority 0, no loop and normal rate.
					this.soundPool.play(soundId, 0.3f, 0.3f, 0, 0, 1.0f);
				}
			} catch (Exception e) {
				Log.e("sound", "failed to play sound", e);
			}
		}
	}

	/**
	 * Vibration effect
	 * 
	 * @param millisecond Vibration time(msec)
	 */
	private void vibrate(long millisecond) {
		try {
			if (Utils.isVibrationEnabled(getApplicationContext())) {
				Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE); 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					vibrator.vibrate(VibrationEffect.createOneShot(millisecond, VibrationEffect.DEFAULT_AMPLITUDE));
				} else {
					vibrator.vibrate(millisecond);
				}
			}
		} catch (Exception e) {
			Log.e("vibrate", "failed to vibrate", e);
		}
	}

	/**
	 * Vibration effect
	 * 
	 * <pre>
	 * long[] pattern = { 
	 *   0, 10, // Pause for 0ms, then vibrate for 10ms
	 *   50, 10, // Pause for 50ms, then vibrate for 10ms
	 *   50, 80 // Pause for 50ms, then vibrate for 80ms 
	 * };
	 * </pre>
	 * 
	 * @param pattern vibration pattern (ms)
	 */
	private void vibratePattern(long[] pattern) {
		try {
			if (Utils.isVibrationEnabled(getApplicationContext())) {
				Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// -1 plays the pattern once without repeating.
					vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
				} else {
					vibrator.vibrate(pattern, -1);
				}
			}
		} catch (Exception e) {
			Log.e("vibrate", "failed to vibrate", e);
		}
	}

	/**
	 * Returns the view of game board.
	 * 
	 * @return the view of game board.
	 */
	private GameView getGameView() {
		return findViewById(R.id.gameView);
	}

	/**
	 * Wait for specified time.
	 * 
	 * @param millisecond Time to wait (msec)
	 */
	private void sleepMillis(long millisecond) {
		// An interrupt cuts the wait short and is only logged. The callers then go on with their
		// next step.
		try {
			Thread.sleep(millisecond);
		} catch (Exception e) {
			Log.e("sleep", "failed to sleep", e);
		}
	}

	/**
	 * Open confirmation dialog box.
	 */
	private void openConfirmDialog(int dialogType) {
		// This is set first because the touch handler reads dialogType to ignore the board while a
		// dialog is open.
		this.dialogType = dialogType;
		boolean showSubMessage = false;
		boolean showRectangleAd = true;

		// Show dialog container.
		findViewById(R.id.dialogContainer).setVisibility(View.VISIBLE);

		// Disable buttons
		findViewById(R.id.gameView).setClickable(false);
		findViewById(R.id.btnNewGame).setClickable(false);
		findViewById(R.id.btnUndo).setClickable(false);
		findViewById(R.id.btnHint).setClickable(false);
		findViewById(R.id.btnNotation).setClickable(false);
		findViewById(R.id.btnBack).setClickable(false);

		// Dialog message
		switch (this.dialogType) {
		case 1:
			// "Start new game?"
			((TextView)findViewById(R.id.txtDialogMsg)).setText(R.string.game_dialog_confirm_abandon_game);
			break;
		case 2:
			// "Go back to the title screen?"
			((TextView)findViewById(R.id.txtDialogMsg)).setText(R.string.game_dialog_confirm_abandon_game);
			break;
		case 3:
			// "Undo move?"
			((TextView)findViewById(R.id.txtDialogMsg)).setText(R.string.game_dialog_confirm_undo);
			// Rewarded ad
			if (this.rewardedVideoAd != null) {
				 if (this.rewardedVideoAd.isLoaded() && this.rewardedVideoReady) {
					showSubMessage = true;
					showRectangleAd = false;
					((TextView)findViewById(R.id.txtDialogSubMsg)).setText(R.string.game_dialog_confirm_submsg_rewarded_ad);
				}
			}
			break;
		case 4:
			// "Show hint?"
			((TextView)findViewById(R.id.txtDialogMsg)).setText(R.string.game_dialog_confirm_hint);
			// Rewarded ad
			if (this.rewardedVideoAd != null) {
				 if (this.rewardedVideoAd.isLoaded() && this.rewardedVideoReady) {
					showSubMessage = true;
					showRectangleAd = false;
					((TextView)findViewById(R.id.txtDialogSubMsg)).setText(R.string.game_dialog_confirm_submsg_rewarded_ad);
				}
			}
			break;
		default:
			((TextView)findViewById(R.id.txtDialogMsg)).setText("");
			showRectangleAd = false;
			break;
		}

		findViewById(R.id.txtDialogSubMsg).setVisibility(showSubMessage? View.VISIBLE : View.GONE);

		// When the rewarded-ad note is shown the rectangle ad is hidden. It is also hidden until
		// its listener reports a load.
		if (showRectangleAd && this.rectangleAdLoaded && AdManager.isAdEnabled()) {
			this.rectangleAdView.setVisibility(View.VISIBLE);
		} else if (this.rectangleAdView != null) {
			this.rectangleAdView.setVisibility(View.GONE);
		}

		findViewById(R.id.dialog).setVisibility(View.VISIBLE);
	}

	private void closeDialog() {
		// Hide container
		findViewById(R.id.dialogContainer).setVisibility(View.INVISIBLE);

		// Hide sub message
		findViewById(R.id.txtDialogSubMsg).setVisibility(View.GONE);

		// Hide rectangle ad
		if (this.rectangleAdView != null) {
			this.rectangleAdView.setVisibility(View.GONE);
		}

		// Restore touch event handler
		findViewById(R.id.gameView).setClickable(true);
		findViewById(R.id.btnNewGame).setClickable(true);
		findViewById(R.id.btnUndo).setClickable(true);
		findViewById(R.id.btnHint).setClickable(true);
		findViewById(R.id.btnNotation).setClickable(true);
		findViewById(R.id.btnBack).setClickable(true);

		// Not show dialog
		this.dialogType = 0;
	}

	private void loadRectangleAd() {
		if (this.rectangleAdView != null) {
			this.rectangleAdView.loadAd(AdManager.createAdRequest());
		}
	}

	private void loadRewardedAd() {
		if (this.rewardedVideoAd != null) {
			// A stale ready flag is cleared if the ad is no longer loaded. A new request is made
			// only when no ad is ready, so a loaded ad is not replaced.
			if (!this.rewardedVideoAd.isLoaded()) {
				this.rewardedVideoReady = false;
			}
			if (!this.rewardedVideoReady) {
				this.rewardedVideoAd.loadAd(getString(R.string.dfp_reward_unit_id), AdManager.createAdRequest());
			}
		}
	}

}
