/*
 * Operations to show or hide the main UI and move the ball.
 */
package com.lx.go.overlay;

public interface OverlayControlGateway {

    void showMainUi(String message);

    void hideMainUi();

    void moveBall(int x, int y);
}
