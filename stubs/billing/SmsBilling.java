package billing;

/**
 * Stand-in for the operator's SMS billing service, which cannot be reached here. It answers every
 * purchase unpaid; only a test's own call to answerPaidForTest makes it answer paid.
 */
public final class SmsBilling
{
	private static boolean paid;

	/** Asks for count messages of price yuan in all for the item; true when paid. */
	public static boolean pay(int item, int price, int count)
	{
		return paid;
	}

	public static void answerPaidForTest(boolean value)
	{
		paid = value;
	}
}
