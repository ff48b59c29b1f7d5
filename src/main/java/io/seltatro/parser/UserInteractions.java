/*
 * Console helpers that find who is running the command and ask yes/no questions on standard input.
 */
package io.seltatro.parser;

import java.util.Scanner;

public class UserInteractions {

	public static String currentUser() {
		// The user behind sudo takes precedence; the root check applies only to USER, and a
		// missing USER aborts.
		String sudoUser = System.getenv("SUDO_USER");
		String user;
		if (sudoUser != null) {
			user = sudoUser;
		} else {
			user = System.getenv("USER");
			if (user != null) {
				if (user.equalsIgnoreCase("root")) {
					throw new IllegalArgumentException("This command can not be run as the root user.");
				}
			} else {
				throw new IllegalArgumentException("Unable to determine who you are.");
			}
		}
		return user;
	}

	public static boolean askYesNo(String question) {
		return askYesNo(question, "YES", "NO");
	}

	public static boolean askYesNo(String question, String positive, String negative) {
		String finalQuestion = String.format("%s Answer either: ['%s' or '%s']: ", question, positive, negative);
		String answer;

		// The Scanner is not closed: that would close System.in for later questions.
		Scanner input = new Scanner(System.in);
		positive = positive.toUpperCase();
		negative = negative.toUpperCase();
		do {
			System.out.print(finalQuestion);
			// next() reads one whitespace-delimited token. Both choices are upper-cased and
			// applied with matches, so they act as regular expressions, and any other answer
			// repeats the prompt.
			answer = input.next().trim().toUpperCase();
		} while (!answer.matches(positive) && !answer.matches(negative));
		return answer.matches(positive);
	}

}
