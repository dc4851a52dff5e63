package com.miravio.beporsim.model;

/**
 * The chance (in percent) that the prize wheel stops on the prize at a position.
 */
public class Chance {

    private double chance;
    private int position;

    /**
     * There are no setters, so chance and position are fixed once the object is built.
     */
    public Chance(double chance, int position) {
        this.chance = chance;
        this.position = position;
    }

    public double getChance() {
        return chance;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "Chance{position=" + position + ", chance=" + chance + "}";
    }
}
