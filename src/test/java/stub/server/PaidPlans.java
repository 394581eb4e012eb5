package stub.server;

/** Test code only: the stand-in's billing never marks a plan paid by itself. */
public final class PaidPlans {
    private PaidPlans() {
    }

    /** The payment of that user's plan went through. */
    public static void markPaid(StubServer server, long iduser, int idsubscriptionType) {
        synchronized (server) {
            StubServer.Sub sub = server.subscription(iduser, idsubscriptionType);
            if (sub == null) {
                sub = server.subscribe(iduser, idsubscriptionType);
            }
            sub.active = true;
        }
    }
}
