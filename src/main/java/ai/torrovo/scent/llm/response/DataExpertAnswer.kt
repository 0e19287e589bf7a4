package ai.torrovo.scent.llm.response
