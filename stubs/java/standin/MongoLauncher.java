/*
 * Stand-in for a MongoDB server: mongo-java-server's in-memory backend bound to 127.0.0.1, loaded
 * with a seed file of documents.
 */
package standin;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Usage: MongoLauncher PORT [SEED_FILE [DB]]. The seed file is one JSON object (MongoDB extended
 * JSON: {"$oid": ...} for ObjectIds) from collection name to an array of documents; DB defaults to
 * "security".
 */
public class MongoLauncher {

    public static MongoServer start(int port, String seedFile, String db) throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        if (seedFile != null) {
            String text = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
            BasicDBObject seed = BasicDBObject.parse(text);
            MongoClient client = new MongoClient("127.0.0.1", port);
            try {
                for (String collection : seed.keySet()) {
                    for (Object doc : (List) seed.get(collection)) {
                        client.getDB(db).getCollection(collection).insert((DBObject) doc);
                    }
                }
            } finally {
                client.close();
            }
        }
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        start(port, args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : "security");
        System.out.println("mongodb stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
