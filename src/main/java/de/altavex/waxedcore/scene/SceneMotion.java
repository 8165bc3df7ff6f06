/*
 * Moves a position linearly from its current value to a target over a given number of ticks,
 * driven by the ticks the caller reports to advance.
 */
package de.altavex.waxedcore.scene;

import java.util.List;

import org.bukkit.util.Vector;

/** Completion-time interpolation for generic actor movement. */
public final class SceneMotion {
    private Vector value=new Vector(), from=new Vector(), to=new Vector(); private double time,duration;
    public static void validate(List<String> arguments){
        // Non-numeric input throws NumberFormatException, which is an IllegalArgumentException.
        // The optional fourth value is a tick count in 0..12000.
        if(arguments.size()!=3&&arguments.size()!=4)throw new IllegalArgumentException("move needs dx dy dz [ticks]"); for(int i=0;i<arguments.size();i++){double n=Double.parseDouble(arguments.get(i)); if(!Double.isFinite(n)||Math.abs(n)>100_000||(i==3&&(n<0||n>12_000)))throw new IllegalArgumentException("Invalid movement value");}
    }
    public void move(List<String> arguments){
        // The three values become the end position, and the motion starts from the current value.
        validate(arguments); from=value.clone(); to=new Vector(Double.parseDouble(arguments.get(0)),Double.parseDouble(arguments.get(1)),Double.parseDouble(arguments.get(2))); time=0; duration=arguments.size()==4?Double.parseDouble(arguments.get(3)):0;
    }
    /**
     * Example: going from (0,0,0) to (10,0,0) over 20 ticks, advance(5) gives f = 0.25 and
     * (2.5,0,0). A duration of 0 jumps to the target at once. The result is a copy.
     */
    public Vector advance(double ticks){time+=ticks; double f=duration==0?1:Math.min(1,time/duration); value=from.clone().multiply(1-f).add(to.clone().multiply(f)); return value.clone();}
}
