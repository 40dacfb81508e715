package jp.co.velrelor.android.reversi.engine;

/**
 * A player who moves by touching the board.
 */
public class HumanPlayer extends Player {

	public HumanPlayer(String name) {
		super(name);
	}

	@Override
	public boolean isHuman() {
		return true;
	}

	@Override
	public boolean isComputer() {
		return false;
	}

	@Override
	public void stop() {
		// Nothing to stop.
	}
}
