package au.com.velnelor.selfcare;

import java.util.Calendar;

public class Tools {
	// the error message from the tool
	private static String error;
	
	protected Tools() { }
	
	/**
	 * Takes a card type and a card security code and checks if the code has the right length.
	 *  @param creditCardCode - The credit card code to be checked.
	 *  @param cardType - The name of the card type.
	 *  @return boolean - true if the code given is valid false otherwise.
	 */
	public static boolean isCreditCardSecurityCodeValid(String creditCardCode, String cardType) {
		// check for null or empty strings and return a false if found
		if ((cardType == null ) || (creditCardCode == null)) return false;
		// Type matching ignores case and surrounding spaces, but the code length is taken
		// untrimmed.
		cardType = cardType.trim().toLowerCase();
		// Returns before error is cleared, so getError() may still hold a message from an earlier
		// call.
		if (cardType.equals("") || (creditCardCode.trim().equals(""))) return false;	
		// clear the error message
		error = null;
		// check the card type and then the length
		if (cardType.equals("amex")) {
			if (creditCardCode.length() == 4) return true;
		}
		else if ((cardType.equals("mc")) || (cardType.equals("mastercard"))) {
			if (creditCardCode.length() == 3) return true;
		}
		else if (cardType.equals("visa") || cardType.equals("diners")) {
			if (creditCardCode.length() == 3) return true;
		}
		// if we get here then it must have failed
		error = "Credit Card Code is not the right length";
		return false;
	}
	
	/**
	 * Gets the card type name from the given credit card number, and if the card type is unknown or invalid it returns
	 * null.
	 * @param creditCardNumber - the number of the credit card to be checked
	 * @return String - the card type name or null if the card is invalid or unknown
	 */
	public static String getCardType(String creditCardNumber) {
		// return null if invalid
		if(creditCardNumber == null) return null;
		// The prefixes of the four types do not overlap, so the order of the checks does not
		// change the result.
		String cardType = null;
		
		// check for visa
		if(creditCardNumber.startsWith("4")) {
			cardType = "visa";
		}
		else if(creditCardNumber.startsWith("34") || creditCardNumber.startsWith("37")) {
			cardType = "amex";
		}
		else if(creditCardNumber.startsWith("51") || creditCardNumber.startsWith("52") || 
				creditCardNumber.startsWith("53") || creditCardNumber.startsWith("54") ||
				creditCardNumber.startsWith("55")) {
			cardType = "mastercard";
		}
		else if((creditCardNumber.startsWith("300") || creditCardNumber.startsWith("305") ||
				creditCardNumber.startsWith("36") || creditCardNumber.startsWith("38"))) {
			cardType = "diners";
		}
		return cardType;
	}
	
	/**
	 * Gets the one letter card type code.
	 * @param cardType
	 * @return string - null if an invalid card type is given.
	 */
	public static String getCardTypeCode(String cardType) {
		if(cardType == null) return null;
		if(cardType.equals("amex")) {
			return "a";
		}
		else if(cardType.equals("mastercard")) {
			return "m";
		}
		else if(cardType.equals("visa")) {
			return "v";
		}
		else if(cardType.equals("diners")) {
			return "d";
		}
		// if we make it to here it must not be valid
		return null;
	}
	
	/**
	 * Takes a card number and checks its length for the card type and its validity using the luhn algorithm.
	 *  @param creditCardNumber - The credit card number to be checked.
	 *  @return boolean - true if the number given is valid.
	 */
	public static boolean isCreditCardNumberValid(String creditCardNumber) {
		// check for null strings and return a false if found
		if (creditCardNumber == null) return false;
	
		// clear the error message
		error = null;
		// get the card type
		String cardType = getCardType(creditCardNumber);
		
		// Unknown prefixes fail with error left null.
		if(cardType == null) return false;
		
		if(cardType.equals("visa")) {
			if((creditCardNumber.length() != 13) && 
					(creditCardNumber.length() != 16)) {
				error = "Visa Credit Card number is not the right length";
				return false;
			}
		}
		else if (cardType.equals("amex")) {
			if(creditCardNumber.length() != 15) {
				error = "AMEX Credit Card number is not the right length";
				return false;
			}
		}
		else if(cardType.equals("mastercard")) {
			if(creditCardNumber.length() != 16) {
				error = "Mastercard Credit Card number is not the right length";
				return false;
			}
		}
		else if(cardType.equals("diners")) {
			if(creditCardNumber.length() != 14) {
				error = "Diners Club Credit Card number is not the right length";
				return false;
			}
		}
		
		// Luhn check. Example 4111111111111111: doubled digits 4,1,1,1,1,1,1,1 give 8+2*7=22,
		// undoubled 1s give 7, last digit 1, total 30, divisible by 10, so valid. Only digit
		// characters are allowed; anything else makes parseInt throw NumberFormatException.
		int sum = 0;
		int i = creditCardNumber.length();
		
		// get the last digit into its own variable
		int lastDigit = Integer.parseInt(creditCardNumber.substring(i-1));

		// now we go from the second last digit backwards, taking every second digit
		for(i = i - 2; i >= 0; i -= 2) {
			// get the digit being checked and multiply by 2
			int num = Integer.parseInt(creditCardNumber.substring(i,i+1));
			num = num * 2;
			// if the number is greater than or equal 10 then we add its tens and units digits separately to the sum
			if(num >= 10) {
				// Splits a doubled digit into its digits, e.g. 14 adds 1 then 4.
				int tenPos = num / 10;
				num = num - tenPos * 10;
				sum += tenPos;				
			}
			sum += num;
		}
		// now it only remains to go through the other digits that don't need an operation applied to them
		for(i = creditCardNumber.length() - 3; i >= 0; i -= 2) {
			// get the digit
			int num = Integer.parseInt(creditCardNumber.substring(i,i+1));
			sum += num;													
		}
		
		// now add the last digit to the digit we have summed above
		sum += lastDigit;
		
		// now divide this by 10 and if there is no remainder then the credit card number is valid
		if((sum%10) == 0) {
			error = null;
			return true;	
		}
		else {
			error = "Your credit card number is not valid. Please check and try again.";
			return false;
		}
	}
	
	public static boolean isExpiryDateValid(int year, int month) {
		// use a calendar object to get the current date
		Calendar today = Calendar.getInstance();
		int thisYear = today.get(Calendar.YEAR);
		// Calendar.MONTH counts January as 0, so month must use the same zero-based numbering. The
		// current month still counts as valid.
		if (thisYear > year) return false;
		else if (thisYear == year) {
			int thisMonth = today.get(Calendar.MONTH);
			if (month < thisMonth ) return false;
		}
		return true;
	}
	
	/**
	 * Gets the last error message set by these tools.
	 * @return String - the error message if any, null otherwise
	 */
	public static String getError() { return error; }	
}
