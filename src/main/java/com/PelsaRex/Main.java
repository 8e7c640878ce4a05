package com.PelsaRex;

/**
 * This is a simple two way communication with the Arduino Tiny and the computer
 */
public class Main {


    /**
     * Main method
     * just creates interface
     */
    public static void main(String[] args) {

        // The constructor shows the window itself; closing it exits the program.
        new Interface();

    }

}
