package game.board;

import app.effects.Assets;
import app.effects.Creature;
import app.effects.PulseSprite;
import app.effects.SpriteEffect;
import app.effects.TimedButton;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import core.Drawable;
import core.Platform;
import core.Renderable;
import java.util.ArrayList;
import java.util.List;
import util.RandomUtil;

/**
 * Board of cells and tiles. resolveMatches runs one pass of swap combining, run detection and
 * group clearing.
 */
public class BoardScreen implements Renderable, Drawable {
    private GlyphLayout glyphLayout;
    private int[][] cardLimits;
    private int[][] altColorRanges;
    private boolean active = true;
    final String pixelShaderSource = Platform.files.open("data/pixelShader.glsl").readText();
    private int phase = 0;
    private int comboCount;
    private long bonusDeadline = 0L;
    private long bonusUntilMs = 0L;
    private int colorCount2;
    /**
     * One resolution pass. It returns false at once while any tile is still moving. Otherwise it
     * combines a swapped pair of specials, finds runs of 3 or more, turns them into groups and
     * destroys them, charges a move for a player swap, and reverts a swap that matched nothing.
     * When playSounds is true, runs are broken up by recoloring instead of being grouped.
     */
    private boolean resolveMatches(boolean playSounds) {
        hasMoves = true;
        boolean hasSpecials = false;
        for (int i = 0; i < tiles.size(); i++) {
            // Nothing is resolved while any tile is still moving. hasMoves stays false until a
            // pass finds every tile settled.
            if (!isSettled(i)) {
                hasMoves = false;
                break;
            }
            if (tiles.get(i).kind == 4) {
                hasSpecials = true;
            }
        }
        if (!hasMoves) {
            return false;
        }
        boolean changedSomething = false;
        // Two swapped special tiles are combined
        if (cursor[0] >= 0 && cursor[1] >= 0) {
            if (((tiles.get(cursor[0]).special == 1 || tiles.get(cursor[0]).special == 2) && (tiles.get(cursor[1]).special == 1 || tiles.get(cursor[1]).special == 2))) {
                cascades++;
                spawnEffects();
                tiles.get(cursor[0]).special = 3;
                tiles.get(cursor[1]).special = 0;
                // The delay grows by 50 per cascade, and cursor[0] goes 300 later than its
                // partner. With cascades = 2 the delays are 400 and 100.
                tiles.get(cursor[0]).destroy(cascades * 50 + 300, false);
                tiles.get(cursor[1]).destroy(cascades * 50, false);
                tiles.get(cursor[0]).swapMark = 0;
                tiles.get(cursor[1]).swapMark = 0;
                animating = false;
                cursor[0] = -1;
                cursor[1] = -1;
                changedSomething = true;
            } else if ((tiles.get(cursor[0]).special == 8 || tiles.get(cursor[1]).special == 8) &&
                    (tiles.get(cursor[0]).color < 8 && tiles.get(cursor[1]).color < 8)) {
                cascades++;
                tiles.get(cursor[0]).swapMark = 0;
                tiles.get(cursor[1]).swapMark = 0;
                spawnEffects();
                if (tiles.get(cursor[0]).special == 8) {
                    if (tiles.get(cursor[1]).special == 5) {
                        tiles.get(cursor[1]).special = 0;
                        tiles.get(cursor[1]).destroy(cascades * 50, false);
                        tiles.get(cursor[0]).special = 0;
                        tiles.get(cursor[0]).destroy(cascades * 50 + 700, false);
                        // The second activation takes the next color and wraps to 0 after
                        // colorCount2 - 1. With colorCount2 = 6, a roll of 5 gives colors 5 and 0.
                        int color = RandomUtil.randomInt(0, colorCount2 - 1);
                        activate(cursor[1], 4, color);
                        if (color == colorCount2 - 1) {
                            activate(cursor[0], 4, 0);
                        } else {
                            activate(cursor[0], 4, color + 1);
                        }
                    } else if (tiles.get(cursor[1]).special == 8) {
                        tiles.get(cursor[1]).special = 0;
                        tiles.get(cursor[1]).destroy(cascades * 50, false);
                        tiles.get(cursor[0]).special = 0;
                        tiles.get(cursor[0]).destroy(cascades * 50 + 500, false);
                        activate(cursor[0], 18, tiles.get(cursor[1]).color);
                    } else if (tiles.get(cursor[1]).special == 4) {
                        tiles.get(cursor[1]).special = 0;
                        tiles.get(cursor[1]).destroy(cascades * 50, false);
                        tiles.get(cursor[0]).special = 0;
                        tiles.get(cursor[0]).destroy(cascades * 50 + 500, false);
                        activate(cursor[0], 10, -1);
                        activate(cursor[0], 11, -1);
                    } else if (tiles.get(cursor[1]).special > 0) {
                        tiles.get(cursor[1]).special = 0;
                        tiles.get(cursor[1]).destroy(cascades * 50, false);
                        tiles.get(cursor[0]).special = 0;
                        tiles.get(cursor[0]).destroy(cascades * 50 + 400, false);
                        activate(cursor[0], 17, tiles.get(cursor[1]).color);
                    } else {
                        tiles.get(cursor[1]).special = 0;
                        tiles.get(cursor[1]).destroy(cascades * 50, false);
                        tiles.get(cursor[0]).special = 0;
                        tiles.get(cursor[0]).destroy(cascades * 50 + 200, false);
                        activate(cursor[0], 7, tiles.get(cursor[1]).color);
                    }
                } else if (tiles.get(cursor[0]).special == 5) {
                    tiles.get(cursor[1]).special = 0;
                    tiles.get(cursor[1]).destroy(cascades * 50, false);
                    tiles.get(cursor[0]).special = 0;
                    tiles.get(cursor[0]).destroy(cascades * 50 + 700, false);
                    int color = RandomUtil.randomInt(0, colorCount2 - 1);
                    activate(cursor[0], 4, color);
                    if (color == colorCount2 - 1) {
                        activate(cursor[0], 4, 0);
                    } else {
                        activate(cursor[0], 4, color + 1);
                    }
                } else if (tiles.get(cursor[0]).special == 4) {
                    tiles.get(cursor[1]).special = 0;
                    tiles.get(cursor[1]).destroy(cascades * 50, false);
                    tiles.get(cursor[0]).special = 0;
                    tiles.get(cursor[0]).destroy(cascades * 50 + 500, false);
                    activate(cursor[0], 10, -1);
                    activate(cursor[0], 11, -1);
                } else if (tiles.get(cursor[0]).special > 0) {
                    tiles.get(cursor[1]).special = 0;
                    tiles.get(cursor[1]).destroy(cascades * 50, false);
                    tiles.get(cursor[0]).special = 0;
                    tiles.get(cursor[0]).destroy(cascades * 50 + 400, false);
                    activate(cursor[0], 17, tiles.get(cursor[0]).color);
                } else {
                    tiles.get(cursor[1]).special = 0;
                    tiles.get(cursor[1]).destroy(cascades * 50, false);
                    tiles.get(cursor[0]).special = 0;
                    tiles.get(cursor[0]).destroy(cascades * 50 + 200, false);
                    activate(cursor[0], 7, tiles.get(cursor[0]).color);
                }
                animating = false;
                cursor[0] = -1;
                cursor[1] = -1;
                changedSomething = true;
            } else if ((tiles.get(cursor[0]).special == 5 || tiles.get(cursor[1]).special == 5) && (tiles.get(cursor[0]).color < 8 && tiles.get(cursor[1]).color < 8)) {
                cascades++;
                tiles.get(cursor[0]).swapMark = 0;
                tiles.get(cursor[1]).swapMark = 0;
                spawnEffects();
                if (tiles.get(cursor[0]).special == 5) {
                    if (tiles.get(cursor[1]).special == 5) {
                        tiles.get(cursor[0]).special = 0;
                        tiles.get(cursor[0]).destroy(cascades * 50 + 900, false);
                        tiles.get(cursor[1]).special = 0;
                        tiles.get(cursor[1]).destroy(cascades * 50, false);
                        activate(cursor[0], 9, tiles.get(cursor[1]).color);
                    } else if (tiles.get(cursor[1]).special > 0) {
                        // activate has to run before special is cleared, because its argument
                        // reads special. For example, special 2 gives activation 6.
                        activate(cursor[0], tiles.get(cursor[1]).special + 4, tiles.get(cursor[1]).color);
                        tiles.get(cursor[0]).special = 0;
                        tiles.get(cursor[0]).destroy(cascades * 50 + 400, false);
                    } else {
                        activate(cursor[0], 4, tiles.get(cursor[1]).color);
                        tiles.get(cursor[0]).special = 0;
                        tiles.get(cursor[0]).destroy(cascades * 50 + 400, false);
                    }
                    tiles.get(cursor[1]).special = 0;
                    tiles.get(cursor[1]).destroy(cascades * 50, false);
                } else {
                    if (tiles.get(cursor[0]).special > 0) {
                        activate(cursor[0], tiles.get(cursor[0]).special + 4, tiles.get(cursor[0]).color);
                        tiles.get(cursor[0]).special = 0;
                        tiles.get(cursor[0]).destroy(cascades * 50 + 400, false);
                    } else {
                        activate(cursor[0], 4, tiles.get(cursor[0]).color);
                        tiles.get(cursor[0]).special = 0;
                        tiles.get(cursor[0]).destroy(cascades * 50 + 400, false);
                    }
                    tiles.get(cursor[1]).special = 0;
                    tiles.get(cursor[1]).destroy(cascades * 50, false);
                }
                animating = false;
                cursor[0] = -1;
                cursor[1] = -1;
                changedSomething = true;
            } else if (tiles.get(cursor[0]).special == 4 && tiles.get(cursor[1]).special == 4) {
                cascades++;
                spawnEffects();
                tiles.get(cursor[0]).swapMark = 0;
                tiles.get(cursor[1]).swapMark = 0;
                tiles.get(cursor[0]).special = 14;
                tiles.get(cursor[1]).special = 14;
                tiles.get(cursor[0]).destroy(cascades * 50, false);
                tiles.get(cursor[1]).destroy(cascades * 50, false);
                animating = false;
                cursor[0] = -1;
                cursor[1] = -1;
                changedSomething = true;
            } else if ((tiles.get(cursor[0]).special == 4 || tiles.get(cursor[1]).special == 4) &&
                    (tiles.get(cursor[0]).special > 0 && tiles.get(cursor[1]).special > 0)) {
                cascades++;
                tiles.get(cursor[0]).swapMark = 0;
                tiles.get(cursor[1]).swapMark = 0;
                spawnEffects();
                // type is the special of the tile that is not 4. The both-4 pair never reaches
                // this branch because the branch above takes it. For example, special 2 gives
                // activation 11.
                int type = (tiles.get(cursor[1]).special == 4) ? tiles.get(cursor[0]).special : tiles.get(cursor[1]).special;
                activate(cursor[0], 10 + (type - 1), -1);
                tiles.get(cursor[0]).special = 0;
                tiles.get(cursor[1]).special = 0;
                tiles.get(cursor[0]).destroy(cascades * 50 + 400, false);
                tiles.get(cursor[1]).destroy(cascades * 50, false);
                animating = false;
                cursor[0] = -1;
                cursor[1] = -1;
                changedSomething = true;
            }
        }

        ArrayList<Integer> matchSpecial = new ArrayList<>();
        ArrayList<ArrayList<Integer>> matchesGroups = new ArrayList<>();
        ArrayList<Integer> specials = new ArrayList<>();
        boolean recolored = false;

        // Scan every settled tile for runs to the right and upwards
        for (int x = 0; x < columnCount; x++) {
            for (int y = rowCount - 1; y >= 0; y--) {
                // A tile starts a run only when it sits exactly on its cell. Tiles still in
                // flight, kind 10 and matchState 3 are skipped.
                if (cells[y][x].tileIndex != -1 &&
                        tiles.get(cells[y][x].tileIndex).matchState != 3 &&
                        tiles.get(cells[y][x].tileIndex).kind != 10 &&
                        tiles.get(cells[y][x].tileIndex).x == cells[y][x].x &&
                        tiles.get(cells[y][x].tileIndex).y == cells[y][x].y) {
                    int neededColor = tiles.get(cells[y][x].tileIndex).color;
                    int matchSpecialsType = 0;

                    ArrayList<Integer> matchesHorizontal = new ArrayList<>();

                    for (int z = x + 1; z < columnCount; z++) {
                        if (cells[y][z].tileIndex >= 0 &&
                                tiles.get(cells[y][z].tileIndex).matchState != 1 && tiles.get(cells[y][z].tileIndex).matchState != 3 &&
                                tiles.get(cells[y][z].tileIndex).x == cells[y][z].x &&
                                tiles.get(cells[y][z].tileIndex).y == cells[y][z].y &&
                                tiles.get(cells[y][z].tileIndex).color == neededColor) {
                            matchesHorizontal.add(cells[y][z].tileIndex);
                            // Marking 1 stops a later start tile in this row from collecting this
                            // tile again. Marking 2 does the same for columns.
                            tiles.get(cells[y][z].tileIndex).matchState = 1;
                            if (tiles.get(cells[y][z].tileIndex).groupId > 0) {
                                matchSpecialsType = tiles.get(cells[y][z].tileIndex).groupId;
                            }
                        } else {
                            break;
                        }
                    }
                    int specialType;
                    int oldSpecialsType;
                    // The list holds only the neighbours, not the start tile. Size 2 means a
                    // 3-tile run, and 4 or more means 5+ tiles and special 5.
                    if (matchesHorizontal.size() >= 2) {
                        if (playSounds) {
                            // The run is broken up by shifting one tile's color instead of being matched
                            for (int z = 0; z < matchesHorizontal.size(); z++) {
                                // Locked tiles keep their color. The first unlocked tile is
                                // shifted and the loop stops.
                                if (tiles.get(matchesHorizontal.get(z)).colorLocked) {
                                    continue;
                                }
                                // The color steps up within the column's range and wraps to its
                                // low end. With a range of 0 to 4, color 2 becomes 3 and 4 becomes
                                // 0. altColorRanges[column][2] is the first row that uses the
                                // alternate range. Both tables need an entry for every column.
                                if (altColorRanges != null && tiles.get(matchesHorizontal.get(z)).row >= altColorRanges[tiles.get(matchesHorizontal.get(z)).column][2]) {
                                    if (tiles.get(matchesHorizontal.get(z)).color < altColorRanges[tiles.get(matchesHorizontal.get(z)).column][1]) {
                                        tiles.get(matchesHorizontal.get(z)).color = tiles.get(matchesHorizontal.get(z)).color + 1;
                                    } else {
                                        tiles.get(matchesHorizontal.get(z)).color = altColorRanges[tiles.get(matchesHorizontal.get(z)).column][0];
                                    }
                                } else {
                                    if (tiles.get(matchesHorizontal.get(z)).color < cardLimits[tiles.get(matchesHorizontal.get(z)).column][1]) {
                                        tiles.get(matchesHorizontal.get(z)).color = tiles.get(matchesHorizontal.get(z)).color + 1;
                                    } else {
                                        tiles.get(matchesHorizontal.get(z)).color = cardLimits[tiles.get(matchesHorizontal.get(z)).column][0];
                                    }
                                }
                                // A value at or past colorCount2 falls back to 0, so a range wider
                                // than the palette still gives a valid color.
                                if (tiles.get(matchesHorizontal.get(z)).color >= colorCount2) {
                                    tiles.get(matchesHorizontal.get(z)).color = 0;
                                }

                                // The run has at least 2 entries here, so indices 0 and 1 exist.
                                tiles.get(matchesHorizontal.get(0)).matchState = 0;
                                tiles.get(matchesHorizontal.get(1)).matchState = 0;

                                matchesHorizontal.clear();

                                recolored = true;
                                break;
                            }
                            specialType = 0;
                            oldSpecialsType = 0;
                        } else {
                            oldSpecialsType = matchesHorizontal.size();
                            if (matchesHorizontal.size() >= 4) {
                                specialType = 5;
                            } else {
                                specialType = 2;
                            }
                        }
                    } else {
                        matchesHorizontal.clear();
                        specialType = 0;
                        oldSpecialsType = 0;
                        matchSpecialsType = 0;
                    }
                    for (int z = y - 1; z >= 0; z--) {
                        if (cells[z][x].tileIndex >= 0 &&
                                tiles.get(cells[z][x].tileIndex).matchState != 2 && tiles.get(cells[z][x].tileIndex).matchState != 3 &&
                                tiles.get(cells[z][x].tileIndex).x == cells[z][x].x &&
                                tiles.get(cells[z][x].tileIndex).y == cells[z][x].y &&
                                tiles.get(cells[z][x].tileIndex).color == neededColor) {
                            matchesHorizontal.add(cells[z][x].tileIndex);
                            tiles.get(cells[z][x].tileIndex).matchState = 2;
                            if (tiles.get(cells[z][x].tileIndex).groupId > 0) {
                                matchSpecialsType = tiles.get(cells[z][x].tileIndex).groupId;
                            }
                        } else {
                            break;
                        }
                    }

                    // oldSpecialsType holds the horizontal count, so the difference is the number
                    // of vertical neighbours. A single vertical neighbour is dropped, and two or
                    // more make a run. Example: 2 to the right, 2 upwards and the start tile form
                    // a 5-tile L.
                    if (matchesHorizontal.size() - oldSpecialsType == 1) {
                        matchesHorizontal.remove(matchesHorizontal.size() - 1);
                    } else if (matchesHorizontal.size() - oldSpecialsType >= 2) {
                        if (playSounds) {
                            // Clearing the list inside the loop ends it after the first recolored
                            // tile, because z then reaches the size.
                            for (int z = 0; z < matchesHorizontal.size(); z++) {
                                if (tiles.get(matchesHorizontal.get(z)).colorLocked) {
                                    continue;
                                }
                                if (altColorRanges != null && tiles.get(matchesHorizontal.get(z)).row >= altColorRanges[tiles.get(matchesHorizontal.get(z)).column][2]) {
                                    if (tiles.get(matchesHorizontal.get(z)).color < altColorRanges[tiles.get(matchesHorizontal.get(z)).column][1]) {
                                        tiles.get(matchesHorizontal.get(z)).color = tiles.get(matchesHorizontal.get(z)).color + 1;
                                    } else {
                                        tiles.get(matchesHorizontal.get(z)).color = altColorRanges[tiles.get(matchesHorizontal.get(z)).column][0];
                                    }
                                } else {
                                    if (tiles.get(matchesHorizontal.get(z)).color < cardLimits[tiles.get(matchesHorizontal.get(z)).column][1]) {
                                        tiles.get(matchesHorizontal.get(z)).color = tiles.get(matchesHorizontal.get(z)).color + 1;
                                    } else {
                                        tiles.get(matchesHorizontal.get(z)).color = cardLimits[tiles.get(matchesHorizontal.get(z)).column][0];
                                    }
                                }
                                if (tiles.get(matchesHorizontal.get(z)).color >= colorCount2) {
                                    tiles.get(matchesHorizontal.get(z)).color = 0;
                                }

                                tiles.get(matchesHorizontal.get(0)).matchState = 0;
                                tiles.get(matchesHorizontal.get(1)).matchState = 0;

                                matchesHorizontal.clear();

                                recolored = true;
                            }
                        } else if (matchesHorizontal.size() - oldSpecialsType >= 4) {
                            specialType = 5;
                        } else if (specialType != 5) {
                            specialType = 1;
                        }
                    }

                    if (matchesHorizontal.size() >= 2) {
                        matchesHorizontal.add(cells[y][x].tileIndex);
                        if (tiles.get(cells[y][x].tileIndex).groupId > 0) {
                            matchSpecialsType = tiles.get(cells[y][x].tileIndex).groupId;
                        }

                        // A run touching an existing group is merged into that group
                        if (matchSpecialsType > 0) {
                            if (specialType == 5) {
                                // A 5+ run raises the merged group to 5. Any other merge gives 4
                                // unless the group is already 5.
                                specials.set(matchSpecialsType - 1, 5);
                            } else if (specials.get(matchSpecialsType - 1) != 5) {
                                specials.set(matchSpecialsType - 1, 4);
                            }
                            for (int i = matchesHorizontal.size() - 1; i >= 0; i--) {
                                if (tiles.get(matchesHorizontal.get(i)).kind == 5 || tiles.get(matchesHorizontal.get(i)).kind == 2) {
                                    // get returns an Integer, so this calls remove(Object) and
                                    // drops the entry by value, not by position. Walking backwards
                                    // keeps the unvisited indices valid.
                                    matchesHorizontal.remove(matchesHorizontal.get(i));
                                } else {
                                    tiles.get(matchesHorizontal.get(i)).groupId = matchSpecialsType;
                                    if (cells[tiles.get(matchesHorizontal.get(i)).row][tiles.get(matchesHorizontal.get(i)).column].flagged) {
                                        cells[tiles.get(matchesHorizontal.get(i)).row][tiles.get(matchesHorizontal.get(i)).column].flagged = false;
                                    }
                                }
                            }
                            // groupId is 1-based and 0 means no group, so groupId - 1 indexes both
                            // matchesGroups and specials.
                            matchSpecialsType = matchSpecialsType - 1;
                            matchesGroups.get(matchSpecialsType).addAll(matchesHorizontal);
                        } else {
                            // Example: an L of 2 right and 2 up has 5 tiles and specialType 1, so
                            // its group gets special 4.
                            if (matchesHorizontal.size() > 4 && specialType != 5) {
                                specials.add(4);
                            } else {
                                specials.add(specialType);
                            }
                            matchesGroups.add(matchesHorizontal);

                            matchesGroups.size();
                            for (int temp : matchesHorizontal) {
                                // The new group's id is the list size after adding it, which keeps
                                // ids 1-based.
                                tiles.get(temp).groupId = matchesGroups.size();
                                if (cells[tiles.get(temp).row][tiles.get(temp).column].flagged) {
                                    cells[tiles.get(temp).row][tiles.get(temp).column].flagged = false;
                                }
                            }
                        }
                    } else {
                        // A swapped tile that ended up in no group is a candidate for swap-back
                        // below.
                        if (tiles.get(cells[y][x].tileIndex).swapMark > 0 && tiles.get(cells[y][x].tileIndex).groupId == 0) {
                            matchSpecial.add(cells[y][x].tileIndex);
                        }
                    }
                }
            }
        }
        if (matchesGroups.size() > 0) {
            cascades++;
        } else if (!hasSpecials) {
            // comboCount is reset when a pass ends with no groups and no kind-4 tile. Above 25,
            // the effect is shown first, and only in phase 0.
            if (comboCount > 25) {
                if (phase == 0) {
                    int col = 360;
                    int row = 600;
                    animations.add(new SpriteEffect(Assets.yummy, col, row, 0.5f, 1.f, 14));
                }
            }
            comboCount = 0;
        }

        for (int z = 0; z < matchesGroups.size(); z++) {
            if (matchesGroups.get(z).size() > 3) {
                boolean cwSpecials = false;
                int startTower = 0;
                for (int aMatchesGroups : matchesGroups.get(z)) {
                    // A group of 4 or more leaves one special. It goes to the swapped tile when
                    // the player made the group. Otherwise it goes to the tile with the highest
                    // order that is neither upgraded nor blocked.
                    if (tiles.get(aMatchesGroups).swapMark > 0 && tiles.get(aMatchesGroups).upgraded == 0) {
                        cwSpecials = true;
                        animating = false;
                        cursor[0] = -1;
                        cursor[1] = -1;
                        changedSomething = true;
                        break;
                    } else if (tiles.get(aMatchesGroups).order > startTower &&
                            tiles.get(aMatchesGroups).upgraded == 0 && !tiles.get(aMatchesGroups).blocked) {
                        startTower = tiles.get(aMatchesGroups).order;
                    }
                }
                for (int aMatchesGroups : matchesGroups.get(z)) {
                    if (cwSpecials) {
                        if (tiles.get(aMatchesGroups).swapMark > 0) {
                            tiles.get(aMatchesGroups).pendingSpecial = specials.get(z);
                            if (specials.get(z) == 4) {
                                // upgraded = 1 keeps this tile from being chosen for a special
                                // again.
                                tiles.get(aMatchesGroups).upgraded = 1;
                            }
                            tiles.get(aMatchesGroups).swapMark = 0;
                        }
                    } else if (tiles.get(aMatchesGroups).order == startTower) {
                        tiles.get(aMatchesGroups).pendingSpecial = specials.get(z);
                        if (specials.get(z) == 4) {
                            tiles.get(aMatchesGroups).upgraded = 1;
                        }
                    }
                    tiles.get(aMatchesGroups).destroy(cascades * 50, false);
                }
            } else {
                for (int aMatchesGroups : matchesGroups.get(z)) {
                    if (tiles.get(aMatchesGroups).swapMark > 0) {
                        tiles.get(aMatchesGroups).swapMark = 0;
                        animating = false;
                        // The cursor is cleared right after this, so only the first swapped tile
                        // met can set pending special 8.
                        if (matchesGroups.size() == 2 && matchesGroups.get(1).size() <= 3) {
                            int index = cursor[0];
                            if (index >= 0) {
                                tiles.get(index).pendingSpecial = 8;
                            }
                        }
                        cursor[0] = -1;
                        cursor[1] = -1;
                        changedSomething = true;
                    }
                    tiles.get(aMatchesGroups).destroy(cascades * 50, false);
                }
            }
        }
        // Only swap-driven changes set changedSomething, so cascades alone cost no move. While
        // doubleBonus is set, the move is free.
        if (changedSomething && !doubleBonus) {
            movesLeft = movesLeft - 1;
            if (movesLeft <= 0) {
                startLevel(false);
            }
        }

        if (matchesGroups.size() > 0 || changedSomething) {
            bonusUntilMs = 0L;
        }

        for (Creature n : tiles) {
            // Kind 5 tiles are set to 3 and stay out of every later scan. Other tiles go back to 0
            // so the next pass rescans them.
            if (n.kind == 5) {
                n.matchState = 3;
            } else {
                if (n.matchState != 3) {
                    n.matchState = 0;
                }
            }
            if (matchesGroups.size() > 0 || changedSomething) {
                n.hinted = false;
            }
        }

        // A swap that made no match is undone
        if (matchSpecial.size() >= 2) {
            // Both marks and the cursor are cleared so the reverted pair is not taken as a swap on
            // the next pass.
            swapPieces(matchSpecial.get(0), matchSpecial.get(1), false);
            tiles.get(matchSpecial.get(0)).swapMark = 0;
            tiles.get(matchSpecial.get(1)).swapMark = 0;
            animating = false;
            cursor[0] = -1;
            cursor[1] = -1;
        } else if (matchSpecial.size() == 1) {
            tiles.get(matchSpecial.get(0)).swapMark = 0;
            animating = false;
            cursor[0] = -1;
            cursor[1] = -1;
        }

        // True only when some run was broken up by recoloring.
        return recolored;

    }
    private int rowCount = 8;
    private int columnCount = 8;
    /**
     * Indexed [row][column]. A cell's x and y are compared with its tile's position to tell
     * whether the tile has settled.
     */
    private TimedButton[][] cells;
    private List<Creature> tiles;
    /**
     * The two tile indices of the swapped pair. -1 means no tile.
     */
    private int[] cursor;
    private boolean animating;
    private boolean hasMoves;
    private int cascades;
    private int movesLeft;
    private boolean doubleBonus;
    private List animations;
    private SpriteBatch batch;
    private PulseSprite firstPulse;
    private PulseSprite secondPulse;
    private PulseSprite thirdPulse;
    private PulseSprite fourthPulse;
}
