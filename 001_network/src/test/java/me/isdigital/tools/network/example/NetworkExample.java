package me.isdigital.tools.network.example;

import java.util.HashMap;

import me.isdigital.tools.network.NetworkTools;

/**
 * Example: a GET of the URL given on the command line, then a POST of a small JSON to it,
 * printing the two wrapped replies.
 */
public class NetworkExample {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: NetworkExample URL");
            System.exit(2);
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");

        System.out.println("GET:  " + NetworkTools.INSTANCE.retrieveDataGet(args[0], headers));
        System.out.println("POST: " + NetworkTools.INSTANCE.retrieveDataPost(args[0], "{\"greeting\":\"olá\"}", headers));
    }
}
