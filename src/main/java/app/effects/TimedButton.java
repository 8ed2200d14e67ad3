/*
 * Holds a grid cell's centre, flags and a pending count. Either release or an expired timer
 * decrements the count, and at zero closed and blocked are cleared. arm sets the expiry from
 * Assets.gameClock; checkTimeout consumes one pending count once that time has passed.
 */
package app.effects;

/**
 * Reference-counted by pendingCount: the cell opens again only at zero.
 */
public class TimedButton {
    public int centerX;
    public int centerY;
    public boolean blocked = false;
    public int gummiLayers;
    public boolean closed = false;
    public boolean slidFromLeft = false;
    public boolean targeted = false;
    public int tileIndex;
    public int pendingCount;
    private long expireTime;

    public TimedButton(int x, int y, int tileIndex) {
        this.centerX = x;
        this.centerY = y;
        this.tileIndex = tileIndex;
    }

    public void release() {
        --this.pendingCount;
        if (this.pendingCount == 0) {
            this.closed = false;
            this.blocked = false;
            this.expireTime = 0L;
        }

    }

    public void arm(long ms) {
        // An armed timer is not extended; only a cleared expiry of 0 can be set again.
        if (this.expireTime == 0L) {
            this.expireTime = Assets.gameClock + ms;
        }

    }

    public boolean checkTimeout() {
        if (this.expireTime != 0L && this.pendingCount != 0 && this.expireTime < Assets.gameClock) {
            --this.pendingCount;
            if (this.pendingCount == 0) {
                this.closed = false;
                this.blocked = false;
            }

            // Clearing the expiry lets the next arm start a fresh timer.
            this.expireTime = 0L;
            return true;
        } else {
            return false;
        }
    }

    public boolean contains(int x, int y, int width, int height) {
        // Strict bounds with halved integer sizes: centre 300 and width 100 accept x from 251 to
        // 349.
        return x > this.centerX - width / 2 && x < this.centerX + width / 2 && y > this.centerY - height / 2 && y < this.centerY + height / 2;
    }
}
