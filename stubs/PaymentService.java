/**
 * Stand-in for the phone operator's payment service, which is not rebuilt here. It answers
 * unpaid to every purchase; only a test's own call to answerPaid makes it answer paid.
 */
public final class PaymentService {
    private static boolean paid;

    static void answerPaid(boolean yes) {
        paid = yes;
    }

    /**
     * Asks to buy the feature. True only when the payment went through.
     */
    public static boolean purchase(int feature) {
        return paid;
    }
}
