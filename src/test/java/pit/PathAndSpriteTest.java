/*
 * Checks PathFinder's shortest four-way paths, its first steps, unreachable goals and junction
 * counts on a small map, and Sprite's hit boxes, frame overlaps and four child slots.
 */
package pit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PathAndSpriteTest {
    /**
     * With limit 5, every 5 is wall and the 4 at row 3, column 2 is open.
     */
    final short[][] map = {
        {5, 5, 5, 5, 5, 5},
        {5, 0, 0, 0, 0, 5},
        {5, 0, 5, 5, 0, 5},
        {5, 0, 4, 0, 0, 5},
        {5, 5, 0, 0, 0, 5},
        {5, 5, 5, 0, 5, 5}};
    final PathFinder finder = new PathFinder(map, (byte) 5);

    Vector path(int fromRow, int fromCol, int toRow, int toCol) {
        finder.setGoalAndStart(toRow, toCol, fromRow, fromCol);
        return finder.findPath();
    }

    @Test
    public void theSearchTakesTheShortestWayAndItsFirstStep() {
        // The shortest way is (1,1) (2,1) (3,1) (3,2) (3,3) (4,3) (5,3), seven cells.
        Vector way = path(1, 1, 5, 3);
        assertEquals(7, way.size());
        assertArrayEquals(new int[] {1, 1}, (int[]) way.firstElement());
        assertArrayEquals(new int[] {5, 3}, (int[]) way.lastElement());
        for (int i = 1; i < way.size(); i++) {
            int[] a = (int[]) way.elementAt(i - 1), b = (int[]) way.elementAt(i);
            assertEquals(1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]));
            assertTrue(map[b[0]][b[1]] < 5);
        }
        assertArrayEquals(new int[] {2, 1}, finder.getNextStep(way));
        map[3][2] = 5;
        way = path(1, 1, 5, 3);
        // With (3,2) walled, the way runs along row 1 and down column 4 to (4,4), then (4,3) and
        // (5,3): nine cells, with (1,2) as the first step.
        assertEquals(9, way.size());
        assertArrayEquals(new int[] {1, 2}, finder.getNextStep(way));
        // A start equal to the goal gives a one-cell path, which has no next step.
        assertNull(finder.getNextStep(path(4, 3, 4, 3)));
        map[1][2] = 5;
        map[2][1] = 5;
        assertNull(path(1, 1, 5, 3));
    }

    @Test
    public void junctionsAreOpenCellsWithThreeOrFourOpenNeighbours() {
        // (4,3) has four open neighbours and (3,3) has three, counting the 4 at (3,2). (1,2) has
        // only two, and (2,2) is a wall, so it fails though three of its neighbours are open.
        assertTrue(finder.isJunction(4, 3));
        assertTrue(finder.isJunction(3, 3));
        assertFalse(finder.isJunction(1, 2));
        assertFalse(finder.isJunction(2, 2));
    }

    @Test
    public void hitBoxesReachHalfWidthAndHalfHeightFramesTheirWholeSize() {
        Sprite a = new Sprite(100, 100, 24, 16, 1), b = new Sprite(0, 0, 10, 10, 1);
        a.halfWidth = 4;
        a.halfHeight = 2;
        b.halfWidth = 6;
        b.halfHeight = 3;
        b.setPosition(109, 104);
        // Here dx 9 is below 4 + 6 and dy 4 is below 2 + 3; at dx 10 or dy 5 the sprites no longer
        // collide.
        assertTrue(a.collidesWith(b));
        b.setPosition(110, 100);
        assertFalse(a.collidesWith(b));
        b.setPosition(91, 95);
        assertFalse(a.collidesWith(b));
        // The 24 by 16 frame of a spans x 88 to 111 and y 92 to 107, so rectangles that only touch
        // those edges from outside miss.
        assertTrue(a.overlapsRect(111, 107, 5, 5));
        assertFalse(a.overlapsRect(112, 100, 5, 5));
        assertFalse(a.overlapsRect(100, 108, 5, 5));
        assertFalse(a.overlapsRect(100, 87, 5, 5));
        assertFalse(a.overlapsRect(83, 100, 5, 5));
    }

    @Test
    public void aSpriteHoldsAtMostFourChildren() {
        Sprite parent = new Sprite(0, 0, 8, 8, 1);
        Sprite[] kids = new Sprite[5];
        for (int i = 0; i < 5; i++) {
            kids[i] = new Sprite(0, 0, 8, 8, 1);
            parent.addChild(kids[i]);
        }
        assertEquals(4, parent.childCount);
        assertSame(parent, kids[3].parent);
        // The fifth child finds no free slot, so it gets no parent.
        assertNull(kids[4].parent);
        parent.removeChild(kids[1]);
        assertEquals(3, parent.childCount);
        parent.addChild(kids[4]);
        // Removing kids[1] frees slot 1, which is the first free slot for the next add.
        assertSame(kids[4], parent.children[1]);
        assertEquals(4, parent.childCount);
    }
}
