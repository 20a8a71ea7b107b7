package unnamed;

/**
 * Shares the {@link CloudClient} instance with components
 */
public class ClientHolder {

    private static CloudClient client = null;

    public static void init(String key) {
        if (client == null) {
            ClientBuilder clientBuilder = ClientBuilder.newBuilder("LedgerApp")
                    .withConfig(new ClientConfig(ClientConfig.createDefault()))
                    .build();
            client = new CloudClient(clientBuilder, key);
        }
    }

    public static CloudClient get() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        } else {
            return client;
        }
    }
}
