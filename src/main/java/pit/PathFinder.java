package pit;

import java.util.Vector;

/**
 * Breadth-first path search over the tile map. A cell can be walked on when its value is below
 * the limit, the same rule as GameScreen.isPathClear. Paths run from the start cell to the goal
 * cell, moving up, down, left or right, as a Vector of {row, column} arrays.
 */
public class PathFinder
{
	private static final int[] STEP_ROWS = { -1, 1, 0, 0 };
	private static final int[] STEP_COLS = { 0, 0, -1, 1 };
	private short[][] tileMap;
	private byte limit;
	private int goalRow;
	private int goalCol;
	private int startRow;
	private int startCol;

	public PathFinder(short[][] tileMap, byte limit)
	{
		this.tileMap = tileMap;
		this.limit = limit;
	}

	/**
	 * The goal comes first, then the start: GameScreen passes the target's cell and then the
	 * enemy's own.
	 */
	public void setGoalAndStart(int goalRow, int goalCol, int startRow, int startCol)
	{
		this.goalRow = goalRow;
		this.goalCol = goalCol;
		this.startRow = startRow;
		this.startCol = startCol;
	}

	private boolean isWalkable(int row, int col)
	{
		return row >= 0 && row < tileMap.length && col >= 0 && col < tileMap[row].length && tileMap[row][col] < limit;
	}

	/**
	 * Returns the shortest path from the start to the goal, both included, or null when there is
	 * none.
	 */
	public Vector findPath()
	{
		int cols = tileMap[0].length;
		int[] from = new int[tileMap.length * cols];
		for (int i = 0; i < from.length; i++)
		{
			from[i] = -1;
		}
		int[] queue = new int[from.length];
		int head = 0;
		int tail = 0;
		int start = startRow * cols + startCol;
		int goal = goalRow * cols + goalCol;
		from[start] = start;
		queue[tail++] = start;
		while (head < tail)
		{
			int cell = queue[head++];
			if (cell == goal)
			{
				Vector path = new Vector();
				for (; cell != start; cell = from[cell])
				{
					path.insertElementAt(new int[] { cell / cols, cell % cols }, 0);
				}
				path.insertElementAt(new int[] { startRow, startCol }, 0);
				return path;
			}
			for (int d = 0; d < 4; d++)
			{
				int row = cell / cols + STEP_ROWS[d];
				int col = cell % cols + STEP_COLS[d];
				if (isWalkable(row, col) && from[row * cols + col] == -1)
				{
					from[row * cols + col] = cell;
					queue[tail++] = row * cols + col;
				}
			}
		}
		return null;
	}

	/**
	 * The first cell after the start, [0] row and [1] column, or null when the path has no step.
	 */
	public int[] getNextStep(Vector path)
	{
		if (path.size() < 2)
		{
			return null;
		}
		return (int[]) path.elementAt(1);
	}

	/**
	 * A junction: a walkable cell with three or four walkable neighbours.
	 */
	public boolean isJunction(int row, int col)
	{
		int open = 0;
		for (int d = 0; d < 4; d++)
		{
			if (isWalkable(row + STEP_ROWS[d], col + STEP_COLS[d]))
			{
				open++;
			}
		}
		return isWalkable(row, col) && open >= 3;
	}
}
