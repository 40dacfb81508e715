package jp.co.velrelor.android.reversi.engine;

/**
 * A player of one side, human or computer.
 */
public abstract class Player {

	private final String name;

	/**
	 * @param name Name shown on the board.
	 */
	protected Player(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public abstract boolean isHuman();

	public abstract boolean isComputer();

	/**
	 * Stop thinking, if the player is thinking.
	 */
	public abstract void stop();
}
