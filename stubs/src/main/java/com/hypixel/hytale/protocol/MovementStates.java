// Stand-in for the game server's API (stubs/): what an entity is doing while it moves.
package com.hypixel.hytale.protocol;

public final class MovementStates {
    public boolean onGround;
    public boolean running;
    public boolean sprinting;
    public boolean jumping;
    public boolean swimJumping;
    public boolean falling;
    public boolean fallingFar;
    public boolean flying;
    public boolean gliding;
    public boolean swimming;
    public boolean inFluid;
    public boolean climbing;
    public boolean mantling;
}
