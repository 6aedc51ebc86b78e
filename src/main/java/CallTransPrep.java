public class CallTransPrep {

	public static void main(String[] args) throws Exception {

		// Declare the variables
		String inputDocName, outputDoc, externalRules;
		int outputFormat;

		// Three arguments run without external rules. A fourth names a rules file whose rules rank
		// below those in the input document. A non-numeric format throws NumberFormatException.
		switch (args.length) {
		case 3:
			// Retrieve the filenames and the output format
			inputDocName = args[0];
			outputDoc = args[1];
			outputFormat = Integer.parseInt(args[2]);
			TransPrep tp = new TransPrep(inputDocName, outputDoc, outputFormat);
			tp.createOutput(tp.decorateDom(), tp.outputDoc);
			break;
		case 4:
			// Retrieve the filenames and the output format
			inputDocName = args[0];
			outputDoc = args[1];
			outputFormat = Integer.parseInt(args[2]);
			externalRules = args[3];
			tp = new TransPrep(inputDocName, outputDoc, outputFormat, externalRules);
			tp.createOutput(tp.decorateDom(), tp.outputDoc);
			break;
		default:
			TransPrep.printUsage();
			break;
		}
	}

}
